<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Pigeons - Dashboard</title></head>
<body>
<h1>Dashboard</h1>
<p><a href="${pageContext.request.contextPath}/view">Home</a> | <a href="${pageContext.request.contextPath}/introduce/index">Introduce</a> | <a href="${pageContext.request.contextPath}/broker/stats">Broker</a> | <a href="${pageContext.request.contextPath}/cluster/stats">Cluster</a> | <a href="${pageContext.request.contextPath}/config/index">Config</a> | <a href="${pageContext.request.contextPath}/message/stats">Message</a> | <a href="${pageContext.request.contextPath}/retryMessage/stats">Retry message</a> | <a href="${pageContext.request.contextPath}/topic/stats">Topic</a></p>
<p>This is the topic flow dashboard. Its data comes from the JSON endpoints <code>/dashbord/getClusterTopic.do</code> and <code>/dashbord/loadFlowData.do</code>.</p>
</body>
</html>
