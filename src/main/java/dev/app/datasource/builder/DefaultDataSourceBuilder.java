/*
 * Builds a HikariCP connection pool from a DataSourceConfig. The JDBC URL and driver class can be
 * overridden through fluent setters before build. Credentials, pool sizing, timeouts and
 * prepared-statement cache properties are read from the config when build runs.
 */
package dev.app.datasource.builder;

import com.zaxxer.hikari.HikariDataSource;

import dev.app.datasource.config.DataSourceConfig;

import java.util.Objects;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultDataSourceBuilder implements DataSourceBuilder {
  private static final Logger logger = LogManager.getLogger();
  private final DataSourceConfig dataSourceConfig;
  /**
   * Defaults to the PostgreSQL driver until withDriverClassName replaces it.
   */
  private String driverClassName = "org.postgresql.Driver";
  private String jdbcUrl;

  public DefaultDataSourceBuilder(DataSourceConfig dataSourceConfig) {
    this.dataSourceConfig = Objects.requireNonNull(dataSourceConfig);
    // Starts from the config URL; withJDBCUrl may later replace it, including with null.
    this.jdbcUrl = dataSourceConfig.url();
  }

  @Override
  public DefaultDataSourceBuilder withJDBCUrl(String url) {
    this.jdbcUrl = url;
    return this;
  }

  @Override
  public DefaultDataSourceBuilder withDriverClassName(String clazz) {
    this.driverClassName = clazz;
    return this;
  }

  @Override
  public DataSource build() {
    // Each call creates a new, separate pool that the caller must close. The config getters are
    // read here rather than in the constructor.
    HikariDataSource source = new HikariDataSource();
    String username = dataSourceConfig.username();
    source.setDriverClassName(driverClassName);
    source.setUsername(username);
    source.setPassword(dataSourceConfig.password());
    source.setMaximumPoolSize(dataSourceConfig.maxPoolSize());
    source.setMinimumIdle(dataSourceConfig.minimumIdle());
    source.setIdleTimeout(dataSourceConfig.maxIdleTime());
    source.setMaxLifetime(dataSourceConfig.maxLifeTime());
    source.setConnectionTimeout(dataSourceConfig.connectionTimeout());
    source.setLeakDetectionThreshold(dataSourceConfig.leakDetectionThreshold());
    // These three go to the driver as data source properties, not to Hikari itself, to control
    // prepared-statement caching.
    source.addDataSourceProperty("cachePrepStmt", dataSourceConfig.cachePrepStmt());
    source.addDataSourceProperty("prepStmtCacheSize", dataSourceConfig.prepStmtCacheSize());
    source.addDataSourceProperty("prepStmtCacheSqlLimit", dataSourceConfig.prepStmtCacheSqlLimit());
    source.setJdbcUrl(jdbcUrl);
    // Only the URL and user name are logged; the password is passed to the pool and nowhere else
    // here.
    logger.info("Creating a connection pool for \"{}\", user \"{}\"...", jdbcUrl, username);
    return source;
  }
}
