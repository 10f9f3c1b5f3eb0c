<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Pigeons - Topic</title></head>
<body>
<h1>Topic</h1>
<p><a href="${pageContext.request.contextPath}/view">Home</a> | <a href="${pageContext.request.contextPath}/introduce/index">Introduce</a> | <a href="${pageContext.request.contextPath}/broker/stats">Broker</a> | <a href="${pageContext.request.contextPath}/cluster/stats">Cluster</a> | <a href="${pageContext.request.contextPath}/config/index">Config</a> | <a href="${pageContext.request.contextPath}/dashbord/index">Dashboard</a> | <a href="${pageContext.request.contextPath}/message/stats">Message</a> | <a href="${pageContext.request.contextPath}/retryMessage/stats">Retry message</a></p>
<p>Topic state is available as JSON from <code>/topic/getTopicState</code> (parameters clusterName and topicName).</p>
<h2>Clusters (mqList)</h2>
<table border="1">
<tr><th>Name</th><th>Address</th><th>Description</th><th>Broker name</th><th>Master address</th><th>Slave address</th><th>Structure</th></tr>
<c:forEach var="r" items="${mqList}">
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
<h2>Relations (relationList)</h2>
<table border="1">
<tr><th>Id</th><th>Cluster</th><th>Topic</th><th>Producer group</th><th>Consumer group</th></tr>
<c:forEach var="r" items="${relationList}">
<tr><td><c:out value="${r.id}"/></td><td><c:out value="${r.rocketMqName}"/></td><td><c:out value="${r.topic}"/></td><td><c:out value="${r.producerGroup}"/></td><td><c:out value="${r.consumerGroup}"/></td></tr>
</c:forEach>
</table>
</body>
</html>
