/*
 * Interface woven into prepared-statement classes, giving get and set access to their added sql
 * field.
 */
package java.com.chronon.apm.instrument.ip.points.db.sql;

import java.com.chronon.apm.instrument.adapters.FieldAccessor;

public interface DSPreparedStatment {
	@FieldAccessor(fieldName="sql")
	void _ds_setSql(String sql);
	
	@FieldAccessor(fieldName="sql")
	String _ds_getSql();
}
