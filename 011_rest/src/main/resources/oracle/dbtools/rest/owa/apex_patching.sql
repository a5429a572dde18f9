declare
  l_patch varchar2(10) := 'N';
begin
  begin
    execute immediate 'select patch_applied from apex_release' into l_patch;
  exception
    when others then
      l_patch := 'N';
  end;
  :patch := l_patch;
end;
