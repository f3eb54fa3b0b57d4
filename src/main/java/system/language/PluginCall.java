package system.language;

import java.sql.SQLException;

/*
 * class to contain an operator request
 * */
public class PluginCall extends AbstractQueryOperator  {

	public  PluginCall(String query){
		super(query);
	}

	@Override
	public Object accept(OperatorVisitor v) throws SQLException {		
		return v.visit( this);	
	}

}
