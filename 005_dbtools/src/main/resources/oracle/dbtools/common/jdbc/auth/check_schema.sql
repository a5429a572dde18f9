declare
  l_role       varchar2(128) := ?;
  l_enabled    number := 0;
  l_dba        number := 0;
  l_prohibited number := 0;
begin
  begin
    select count(*)
      into l_enabled
      from ords_metadata.unified_pool_config
     where upper(workspace_identifier) = sys_context('userenv', 'session_user')
       and (schema_type = 'ORDS' or schema_type = 'BOTH');
  exception
    when others then
      l_enabled := 0;
  end;
  select count(*)
    into l_dba
    from session_roles
   where role = upper(l_role);
  select count(*)
    into l_prohibited
    from all_users
   where username = sys_context('userenv', 'session_user')
     and oracle_maintained = 'Y';
  ? := l_enabled;
  ? := l_dba;
  ? := l_prohibited;
end;
