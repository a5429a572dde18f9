declare
  l_lines    htp.htbuf_arr;
  l_count    number := 99999999999;
  l_buffer   varchar2(32767);
  l_clob     clob;
  l_has_clob boolean := false;
  l_doc_info varchar2(1000);
begin
  owa.get_page(l_lines, l_count);
  for i in 1 .. l_count loop
    if lengthb(l_buffer) + lengthb(l_lines(i)) > 32766 then
      if not l_has_clob then
        dbms_lob.createtemporary(l_clob, true);
        l_has_clob := true;
      end if;
      dbms_lob.writeappend(l_clob, length(l_buffer), l_buffer);
      l_buffer := l_lines(i);
    else
      l_buffer := l_buffer || l_lines(i);
    end if;
  end loop;
  if l_has_clob then
    if length(l_buffer) > 0 then
      dbms_lob.writeappend(l_clob, length(l_buffer), l_buffer);
    end if;
    :text := null;
    :lob := l_clob;
  else
    :text := l_buffer;
    :lob := null;
  end if;
  if wpg_docload.is_file_download then
    wpg_docload.get_download_file(l_doc_info);
    :is_file := 'TRUE';
  else
    :is_file := 'FALSE';
  end if;
  :doc_info := l_doc_info;
end;
