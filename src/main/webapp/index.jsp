<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<html>
<body>
	<p>state: ${state}</p>
	<p>openid: ${openid}</p>
	<p>userJson: ${userJson}</p>
</body>
</html>
