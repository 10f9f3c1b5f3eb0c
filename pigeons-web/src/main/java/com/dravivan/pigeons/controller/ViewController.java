/*
 * Maps /view to the "index" view, printing a console line and putting a fixed "content" string
 * into the model.
 */
package com.dravivan.pigeons.controller;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class ViewController {

	@RequestMapping("/view")
	public String view(HttpServletRequest request,ModelMap model){
		System.out.println("你已通过springMVC进入controller方法。。。。");
		model.put("content", "this is the content");
		return "index";
	}
}
