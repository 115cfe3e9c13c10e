<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<html>
<body>
	<p>请求出错了</p>
</body>
</html>
