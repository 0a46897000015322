package dev.app.datasource;

import com.zaxxer.hikari.HikariDataSource;

import dev.app.datasource.builder.TraceableDataSourceBuilder;
import dev.app.datasource.config.DataSourceConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

/**
 * Plays the library's caller: builds a pool, runs one query on it and prints the answer.
 */
public class Example {

  /**
   * A caller's settings; each component implements the interface's method of the same name.
   */
  public record Config(String url, String username, String password, int maxPoolSize,
      int minimumIdle, int maxIdleTime, long connectionTimeout, boolean cachePrepStmt,
      int prepStmtCacheSize, int prepStmtCacheSqlLimit, long leakDetectionThreshold,
      long maxLifeTime, Optional<Boolean> shouldTrace) implements DataSourceConfig {
  }

  /**
   * Two connections at most, statement caching on, leak detection off.
   */
  public static Config config(String url, String user, String password, Optional<Boolean> trace) {
    return new Config(url, user, password, 2, 1, 600000, 30000, true, 250, 2048, 0, 1800000, trace);
  }

  /**
   * Arguments: url, user, password, trace (true or false).
   */
  public static void main(String[] args) throws SQLException {
    Config config = config(args[0], args[1], args[2], Optional.of(Boolean.parseBoolean(args[3])));
    try (HikariDataSource source =
        (HikariDataSource) new TraceableDataSourceBuilder(config).build()) {
      System.out.println(answer(source, "SELECT version()"));
    }
  }

  /** Runs the query on a new connection; returns its first value. */
  public static String answer(HikariDataSource source, String sql) throws SQLException {
    try (Connection connection = source.getConnection();
        ResultSet result = connection.createStatement().executeQuery(sql)) {
      result.next();
      return result.getString(1);
    }
  }
}
