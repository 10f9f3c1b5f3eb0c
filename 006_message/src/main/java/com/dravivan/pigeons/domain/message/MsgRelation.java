package com.dravivan.pigeons.domain.message;

import java.io.Serializable;

/**
 * 消息明细关系
 */
public class MsgRelation implements Serializable{
}
