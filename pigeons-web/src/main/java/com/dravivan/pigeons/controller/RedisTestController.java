/*
 * Declares a plain class with no members or annotations.
 */
package com.dravivan.pigeons.controller;

public class RedisTestController {

}
