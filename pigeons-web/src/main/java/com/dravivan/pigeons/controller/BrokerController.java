/*
 * Serves the broker statistics page by returning the view name "broker"; the handler reads nothing
 * from the request and adds nothing to the model.
 */
package com.dravivan.pigeons.controller;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/broker")
public class BrokerController {
	
	
	/**
	 * 
	 * @Description: 返回broker页面
	 * @param request
	 * @param model
	 * @return
	 * 
	 */
	@RequestMapping("/stats")
	public String fetchBrokerStats(HttpServletRequest request,ModelMap model)
	{
		return "broker";
	}
	

}
