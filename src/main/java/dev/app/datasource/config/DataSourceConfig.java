/*
 * Supplies connection, credential, pool, timeout and statement-cache settings that the builders
 * read at build time; shouldTrace may be absent.
 */
package dev.app.datasource.config;

import java.util.Optional;

public interface DataSourceConfig {

  String url();

  String username();

  String password();

  int maxPoolSize();

  int minimumIdle();

  int maxIdleTime();

  long connectionTimeout();

  boolean cachePrepStmt();

  int prepStmtCacheSize();

  int prepStmtCacheSqlLimit();

  long leakDetectionThreshold();

  long maxLifeTime();

  Optional<Boolean> shouldTrace();
}
