/*
 * Declares a REST controller with no members or handler methods.
 */
package com.dravivan.pigeons.controller;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class RedisCacheController {

}
