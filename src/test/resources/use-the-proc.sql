call groovy_proc('sql.execute("insert into something (id) values (?)", [7])');
