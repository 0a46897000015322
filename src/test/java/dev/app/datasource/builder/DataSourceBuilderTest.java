/*
 * Exercises the pool builders against a live PostgreSQL server, reusing Example's settings and its
 * answer helper. Each test builds a HikariDataSource through build, closes it with
 * try-with-resources, and checks either the pool's settings (URL, driver) or its behavior: pool
 * size limits, refusal of a driver override, and which statements a mock tracer records. Because
 * the traced test uses GlobalTracer.registerIfAbsent, it only sees spans if no other tracer was
 * registered earlier in the same JVM.
 */
package dev.app.datasource.builder;

import static dev.app.datasource.Example.answer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaxxer.hikari.HikariDataSource;

import dev.app.datasource.Example;
import dev.app.datasource.Example.Config;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.mock.MockTracer;
import io.opentracing.util.GlobalTracer;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * Runs the builders against PostgreSQL on localhost:5432, user and password postgres.
 */
class DataSourceBuilderTest {
  private static final String URL = "jdbc:postgresql://localhost:5432/postgres";

  private static HikariDataSource build(DataSourceBuilder builder) {
    return (HikariDataSource) builder.build();
  }

  private static TraceableDataSourceBuilder traceable(String url, Optional<Boolean> trace) {
    return new TraceableDataSourceBuilder(Example.config(url, "postgres", "postgres", trace));
  }

  @Test
  void defaultPoolTakesConfigAndUrlOverride() throws SQLException {
    // The "_missing" database only works if withJDBCUrl replaces it. A pool size of 1 and a 250 ms
    // connection timeout make the second getConnection fail quickly.
    Config config = new Config(URL + "_missing", "postgres", "postgres", 1, 1, 10000, 250, true,
        250, 2048, 0, 30000, Optional.empty());
    try (HikariDataSource source = build(new DefaultDataSourceBuilder(config).withJDBCUrl(URL))) {
      assertEquals("postgres", answer(source, "SELECT current_user"));
      try (Connection held = source.getConnection()) {
        // The held connection exhausts the one-connection pool, so this call waits out the 250 ms
        // timeout and throws.
        assertThrows(SQLTransientConnectionException.class, source::getConnection);
      }
    }
  }

  @Test
  void tracingEmptyOrFalseGivesPlainPool() {
    // An absent flag and an explicit false must both leave the URL and driver as configured.
    for (Optional<Boolean> trace : List.of(Optional.<Boolean>empty(), Optional.of(false))) {
      try (HikariDataSource source = build(traceable(URL, trace))) {
        assertEquals(URL, source.getJdbcUrl());
        assertEquals("org.postgresql.Driver", source.getDriverClassName());
      }
    }
  }

  @Test
  void traceableRefusesDriverOverride() {
    TraceableDataSourceBuilder builder = traceable(URL, Optional.of(true));
    assertThrows(UnsupportedOperationException.class,
        () -> builder.withDriverClassName("org.postgresql.Driver"));
  }

  @Test
  void tracedPoolReportsStatementsInActiveSpanOnly() throws SQLException {
    MockTracer tracer = new MockTracer();
    GlobalTracer.registerIfAbsent(tracer);
    try (HikariDataSource source = build(traceable(URL, Optional.of(true)))) {
      // Tracing inserts "tracing:" after "jdbc:" and adds traceWithActiveSpanOnly, so statements
      // are recorded only while a span is active.
      assertEquals("jdbc:tracing:postgresql://localhost:5432/postgres?traceWithActiveSpanOnly=true",
          source.getJdbcUrl());
      answer(source, "SELECT 'outside'");
      Span span = tracer.buildSpan("caller").start();
      try (Scope scope = tracer.activateSpan(span)) {
        assertEquals("inside", answer(source, "SELECT 'inside'"));
      }
      span.finish();
    }
    // The caller span has no db.statement tag, so it contributes null to this list.
    List<Object> statements =
        tracer.finishedSpans().stream().map(span -> span.tags().get("db.statement")).toList();
    assertTrue(statements.contains("SELECT 'inside'"));
    assertFalse(statements.contains("SELECT 'outside'"));
  }

  @Test
  void tracedUrlAppendsToItsQueryString() {
    TraceableDataSourceBuilder builder = traceable(URL + "?ApplicationName=x", Optional.of(true));
    // Building twice from one builder shows the parameter is appended once, not per build. With an
    // existing query string it is joined with "&" rather than "?".
    build(builder).close();
    try (HikariDataSource source = build(builder)) {
      assertEquals("jdbc:tracing:postgresql://localhost:5432/postgres?ApplicationName=x"
          + "&traceWithActiveSpanOnly=true", source.getJdbcUrl());
    }
  }
}
