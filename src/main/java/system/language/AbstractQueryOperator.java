package system.language;

/*
 * base class of the operators built from a statement text (SQL or DMQL call)
 * */
public abstract class AbstractQueryOperator extends AbstractOperator {

	/** the statement text, without its meta line */
	public String query;

	public AbstractQueryOperator(String query){
		this.query = query;
	}

	@Override
	public String toString() {
		return query;
	}
}
