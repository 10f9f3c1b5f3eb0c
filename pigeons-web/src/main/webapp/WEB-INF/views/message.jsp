<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Pigeons - Message</title></head>
<body>
<h1>Message</h1>
<p><a href="${pageContext.request.contextPath}/view">Home</a> | <a href="${pageContext.request.contextPath}/introduce/index">Introduce</a> | <a href="${pageContext.request.contextPath}/broker/stats">Broker</a> | <a href="${pageContext.request.contextPath}/cluster/stats">Cluster</a> | <a href="${pageContext.request.contextPath}/config/index">Config</a> | <a href="${pageContext.request.contextPath}/dashbord/index">Dashboard</a> | <a href="${pageContext.request.contextPath}/retryMessage/stats">Retry message</a> | <a href="${pageContext.request.contextPath}/topic/stats">Topic</a></p>
<p>JSON endpoints: <code>/message/messageSearch.do</code> and <code>/message/messageResend.do</code>.</p>
<h2>Clusters (rocketList)</h2>
<table border="1">
<tr><th>Name</th><th>Address</th><th>Description</th><th>Broker name</th><th>Master address</th><th>Slave address</th><th>Structure</th></tr>
<c:forEach var="r" items="${rocketList}">
<tr><td><c:out value="${r.name}"/></td><td><c:out value="${r.address}"/></td><td><c:out value="${r.description}"/></td><td><c:out value="${r.brokerName}"/></td><td><c:out value="${r.masterAddress}"/></td><td><c:out value="${r.slaveAddress}"/></td><td><c:out value="${r.structure}"/></td></tr>
</c:forEach>
</table>
<h2>Topics (topicList)</h2>
<table border="1">
<tr><th>Name</th><th>Monitor</th></tr>
<c:forEach var="t" items="${topicList}">
<tr><td><c:out value="${t.name}"/></td><td><c:out value="${t.monitor}"/></td></tr>
</c:forEach>
</table>
</body>
</html>
