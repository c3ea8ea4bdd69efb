/*
 * Rewrites the bytecode of a fixed set of prepared-statement classes so that they implement
 * DSPreparedStatment. A matching class goes through two chained ASM visitors: one adds the
 * interface, and the other generates its accessor methods backed by a sql field.
 * PreparedStatementIP later reads that field to name query metrics.
 */
package java.com.chronon.apm.instrument.ip.points.db.sql;

import java.com.chronon.apm.instrument.AbstractTransformer;
import java.com.chronon.apm.instrument.adapters.AddedField;
import java.com.chronon.apm.instrument.adapters.FieldAccessorGeneratingClassAdapter;
import java.com.chronon.apm.instrument.adapters.InterfaceAdder;
import java.com.chronon.apm.instrument.ip.clspoints.OrClassPoint;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassWriter;
import java.util.HashMap;
import java.util.Map;

public class JDBCTransformer extends AbstractTransformer {

	/**
	 * Each listed name is wrapped as an exact class point, and a class matching any one of them is
	 * rewritten.
	 */
	private final OrClassPoint JDBC_STATEMENT_CLASSES = OrClassPoint.forExactClassPoints(
			"org.apache.derby.impl.jdbc.EmbedPreparedStatement",
			"com.mysql.jdbc.PreparedStatement",
			"com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement",
			"net.sourceforge.jtds.jdbc.JtdsPreparedStatement",
			"oracle.jdbc.driver.OraclePreparedStatementWrapper",
			"org.postgresql.jdbc2.AbstractJdbc2Statement",
			"oracle.jdbc.driver.OraclePreparedStatement",
			"org.h2.jdbc.JdbcPreparedStatement", 
			"com.jolbox.bonecp.PreparedStatementHandle",
			"org.apache.commons.dbcp.DelegatingPreparedStatement",
			"org.apache.commons.dbcp2.DelegatingPreparedStatement",
			"com.zaxxer.hikari.proxy.PreparedStatementProxy",
			// c3p0
			"com.mchange.v2.c3p0.impl.NewProxyPreparedStatement",
			"com.mchange.v2.c3p0.impl.NewProxyCallableStatement"
			);
	
	private final Map<String, AddedField> methodNameToFieldMap = new HashMap<>();
	{
		// Both accessor names map to the same AddedField instance, so the generated getter and
		// setter read and write one sql field.
		final AddedField sql = new AddedField("sql", false);
		methodNameToFieldMap.put("_ds_getSql", sql);
		methodNameToFieldMap.put("_ds_setSql", sql);
	}

	@Override
	protected byte[] doTransform(ClassLoader loader, String className, byte[] classfileBuffer, ClassReader classReader) {
		if (JDBC_STATEMENT_CLASSES.matches(loader, classReader)) {
			final ClassWriter classWriter = createWriter(loader, classReader);

			// The accessor generator wraps the interface adder, which wraps the writer, so class
			// events pass through the generator, then the adder, then the writer.
			ClassVisitor adapter = new InterfaceAdder(classWriter, DSPreparedStatment.class);
			adapter = new FieldAccessorGeneratingClassAdapter(adapter, className, DSPreparedStatment.class, methodNameToFieldMap);
			
			return instrument(classReader, classWriter, adapter);
				
		} 
		
		// Classes that don't match get null, meaning no rewritten bytes.
		return null;
	}
	
	@Override
	protected boolean useInstrumentationHistory() {
		return false;
	}
}
