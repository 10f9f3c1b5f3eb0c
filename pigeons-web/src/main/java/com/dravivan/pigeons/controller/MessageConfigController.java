package com.dravivan.pigeons.controller;

/**
 * 消息配置controller
 */
public class MessageConfigController {

}
