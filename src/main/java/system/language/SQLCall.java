package system.language;

import java.sql.SQLException;

/*
 * class for coding a core sql request
 * */
public class SQLCall extends AbstractQueryOperator  {

	public SQLCall(String _query){
		super(_query);
	}

	@Override
	public Object accept(OperatorVisitor v) throws SQLException {	
		return v.visit( this);
	}

	


}
