values groovy_string('sql');
