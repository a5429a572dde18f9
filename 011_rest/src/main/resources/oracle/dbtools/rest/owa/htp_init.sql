htp.init;
htp.HTBUF_LEN := 63;
