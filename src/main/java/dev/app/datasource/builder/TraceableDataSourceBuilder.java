/*
 * Wraps DefaultDataSourceBuilder and, when the config's shouldTrace flag is true, routes
 * connections through the OpenTracing JDBC TracingDriver by rewriting the URL and driver. Because
 * this wrapper chooses the driver, withDriverClassName always throws.
 */
package dev.app.datasource.builder;

import dev.app.datasource.config.DataSourceConfig;

import java.util.Objects;

import javax.sql.DataSource;

public class TraceableDataSourceBuilder implements DataSourceBuilder {
  private final DataSourceConfig dataSourceConfig;
  private final DataSourceBuilder delegate;
  /**
   * Kept as the untraced URL so that each build rewrites it afresh and never stacks the tracing
   * prefix or parameter.
   */
  private String jdbcUrl;

  public TraceableDataSourceBuilder(DataSourceConfig dataSourceConfig) {
    this.dataSourceConfig = Objects.requireNonNull(dataSourceConfig);
    jdbcUrl = dataSourceConfig.url();
    delegate = new DefaultDataSourceBuilder(dataSourceConfig);
  }

  @Override
  public DataSourceBuilder withJDBCUrl(String url) {
    jdbcUrl = url;
    delegate.withJDBCUrl(url);
    return this;
  }

  @Override
  public DataSourceBuilder withDriverClassName(String clazz) {
    throw new UnsupportedOperationException("Driver class name couldn't be changed for Traceable Data Source");
  }

  @Override
  public DataSource build() {
    // An absent flag means no tracing.
    boolean shouldTrace = dataSourceConfig.shouldTrace().orElse(false);

    String url = jdbcUrl;
    if (shouldTrace && url != null) {
      delegate.withDriverClassName("io.opentracing.contrib.jdbc.TracingDriver");
      url = url.replaceFirst("jdbc:", "jdbc:tracing:");
      if (url.contains("?")) {
        url = url.concat("&traceWithActiveSpanOnly=true");
      } else {
        url = url.concat("?traceWithActiveSpanOnly=true");
      }
    }
    return delegate.withJDBCUrl(url).build();
  }
}
