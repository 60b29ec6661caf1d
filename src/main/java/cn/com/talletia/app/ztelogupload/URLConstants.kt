package cn.com.talletia.app.ztelogupload

//远程请求根地址
var BASE_URL = "https://api.example:443/frame-logs/crashLog/"
