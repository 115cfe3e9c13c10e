<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<html>
<body>
	<p>book_name: ${book_name}</p>
	<p>test2: ${test2}</p>
	<p>test3: ${test3}</p>
</body>
</html>
