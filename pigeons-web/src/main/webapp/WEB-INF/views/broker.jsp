<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Pigeons - Broker</title></head>
<body>
<h1>Broker</h1>
<p><a href="${pageContext.request.contextPath}/view">Home</a> | <a href="${pageContext.request.contextPath}/introduce/index">Introduce</a> | <a href="${pageContext.request.contextPath}/cluster/stats">Cluster</a> | <a href="${pageContext.request.contextPath}/config/index">Config</a> | <a href="${pageContext.request.contextPath}/dashbord/index">Dashboard</a> | <a href="${pageContext.request.contextPath}/message/stats">Message</a> | <a href="${pageContext.request.contextPath}/retryMessage/stats">Retry message</a> | <a href="${pageContext.request.contextPath}/topic/stats">Topic</a></p>
<p>This page is for broker statistics.</p>
</body>
</html>
