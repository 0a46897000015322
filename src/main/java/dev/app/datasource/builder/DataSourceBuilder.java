/*
 * Fluent setters for the JDBC URL and driver class, then build a DataSource.
 */
package dev.app.datasource.builder;

import javax.sql.DataSource;

public interface DataSourceBuilder {

  DataSourceBuilder withJDBCUrl(String url);

  DataSourceBuilder withDriverClassName(String clazz);

  DataSource build();
}
