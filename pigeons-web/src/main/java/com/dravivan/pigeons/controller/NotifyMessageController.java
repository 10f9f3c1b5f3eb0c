package com.dravivan.pigeons.controller;

/**
 * 历史消息控制器
 */
public class NotifyMessageController {

}
