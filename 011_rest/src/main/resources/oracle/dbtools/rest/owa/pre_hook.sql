declare
  l_continue boolean;
begin
  owa.user_id := null;
  l_continue := %%PRE_HOOK%%;
  if l_continue then
    :continue := 'Y';
    :user_identity := owa.user_id;
    :user_roles := owa_util.get_cgi_env('X-USER-ROLES');
  else
    :continue := 'N';
  end if;
end;
