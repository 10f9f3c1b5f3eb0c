/*
 * Maps /introduce/index to the "introduce" view without reading the request or filling the model.
 */
package com.dravivan.pigeons.controller;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 平台Introduce界面
 */
@Controller
@RequestMapping("/introduce")
public class IntroduceController {

    @RequestMapping(value = "/index")
    public String fetchIntroduce(HttpServletRequest request, ModelMap model) {
        return "introduce";
    }
}
