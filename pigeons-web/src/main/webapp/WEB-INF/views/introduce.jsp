<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Pigeons - Introduce</title></head>
<body>
<h1>Introduce</h1>
<p><a href="${pageContext.request.contextPath}/view">Home</a> | <a href="${pageContext.request.contextPath}/broker/stats">Broker</a> | <a href="${pageContext.request.contextPath}/cluster/stats">Cluster</a> | <a href="${pageContext.request.contextPath}/config/index">Config</a> | <a href="${pageContext.request.contextPath}/dashbord/index">Dashboard</a> | <a href="${pageContext.request.contextPath}/message/stats">Message</a> | <a href="${pageContext.request.contextPath}/retryMessage/stats">Retry message</a> | <a href="${pageContext.request.contextPath}/topic/stats">Topic</a></p>
<p>Pigeons is a message center. It stores messages in MariaDB and Redis and delivers them by HTTP, Hessian RPC or RocketMQ, retrying deliveries that fail.</p>
</body>
</html>
