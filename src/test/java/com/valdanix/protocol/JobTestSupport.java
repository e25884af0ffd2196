/*
 * Base class for the job tests: it boots the whole Spring application with MockMvc and points
 * every outside source at one local HTTP server started once per JVM. Every data source goes to an
 * H2 in-memory database, and helpers call a pull or push endpoint and read the MessageDataDTO list
 * it returns. Tests register replies per path with serve, and handle logs each request in REQUESTS
 * and answers from ROUTES. Both are static and never cleared here, so a route or a logged request
 * stays until a test replaces or clears it, and the H2 databases keep their tables for the rest of
 * the JVM.
 */
package com.valdanix.protocol;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Runs the program with its sources on a local HTTP server (the fixed-address ones reached through
 * the JVM's proxy settings), its databases in H2's MSSQLServer mode and the local Redis, and calls
 * the jobs through the dispatch.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class JobTestSupport {

    /**
     * A request that reached the local server; params holds its query and form params.
     */
    public record Req(String method, String path, Map<String, String> params, Headers headers, String body) {
    }

    /**
     * Reply function per exact request path; a later serve for the same path replaces the earlier
     * one, and the server thread reads it while tests write it.
     */
    private static final Map<String, Function<Req, String>> ROUTES = new ConcurrentHashMap<>();
    /**
     * Every request in arrival order; tests clear it before a call when they check what the pull
     * sent.
     */
    protected static final List<Req> REQUESTS = new CopyOnWriteArrayList<>();
    protected static final String PORT;
    protected static final String BASE;

    static {
        try {
            // Port 0 lets the system pick a free port, read back below into PORT and BASE.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", JobTestSupport::handle);
            server.start();
            PORT = String.valueOf(server.getAddress().getPort());
            BASE = "http://127.0.0.1:" + PORT;
            // Plain HTTP requests made through the JVM's proxy settings, including those to fixed
            // addresses, come to this server, which routes them by path alone.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", PORT);
        } catch (IOException e) {
            // A failure here fails class initialisation, so no test using this base can run.
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void sources(DynamicPropertyRegistry registry) {
        // Each source URL property points at a path on the local server that tests serve.
        registry.add("cityPatrolUrl.url", () -> BASE + "/patrol");
        registry.add("cityPatrolUrl.account", () -> "13800000000");
        registry.add("bridgeTunnel.facilityEquipmentUrl", () -> BASE + "/bridge/equipment");
        registry.add("bridgeTunnel.facilityEquipmentDataUrl", () -> BASE + "/bridge/data");
        registry.add("gps.port", () -> PORT);
        registry.add("liuXia.url", () -> BASE + "/liuxia/");
        registry.add("rainAndWater2.url", () -> BASE + "/rw/");
        registry.add("waterQuality.url", () -> BASE + "/wq/new");
        registry.add("Histroy.data.url", () -> BASE + "/history");
        registry.add("hyStationCodes", () -> "S1");
        registry.add("hyStationCodesName", () -> "{\"S1\":\"一号站\"}");
        registry.add("fluxStationCodes", () -> "F1");
        registry.add("dts.url", () -> BASE + "/dts");
        // Pairs of property key and H2 database name; pump-station uses AutoDB, the name under
        // which the snapshot tables are written.
        String[][] dataSources = {{"bridge-tunnel", "bridge"}, {"dmw", "dmw"}, {"flux", "flux"},
            {"pump-station", "AutoDB"}, {"wq715", "wq715"}, {"wq715-common", "wq715common"}};
        for (String[] ds : dataSources) {
            // DB_CLOSE_DELAY=-1 keeps each in-memory database alive after its last connection
            // closes, so tables persist across tests; names keep their case but match
            // case-insensitively.
            registry.add("datasource." + ds[0] + ".jdbc-url", () -> "jdbc:h2:mem:" + ds[1]
                    + ";DB_CLOSE_DELAY=-1;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        Map<String, String> params = new HashMap<>();
        // Params come from both the raw query and the body, and later keys overwrite earlier ones,
        // so a body param wins over a query param of the same name.
        for (String query : new String[] {exchange.getRequestURI().getRawQuery(), body}) {
            // A missing query or a JSON body starting with { gives no params; e.g. a=1&b gives a=1
            // and b with an empty value.
            for (String pair : query == null || query.startsWith("{") ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
            }
        }
        Req req = new Req(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, exchange.getRequestHeaders(), body);
        REQUESTS.add(req);
        Function<Req, String> route = ROUTES.get(req.path());
        // No route, or a route returning null, gives a 404.
        String reply = route == null ? null : route.apply(req);
        byte[] bytes = reply == null ? new byte[0] : reply.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        // Length -1 sends no body, so an empty reply, even an empty string from a route, goes out
        // as headers only.
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * The local server answers requests to path with what route gives, or 404 where it gives null.
     */
    protected static void serve(String path, Function<Req, String> route) {
        ROUTES.put(path, route);
    }

    protected static String body(Object reply) {
        return JSON.toJSONString(reply);
    }

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ApplicationContext context;

    protected List<MessageDataDTO> call(String path) throws Exception {
        // GETs the path through the dispatch, requires status 200 and parses the reply as a
        // MessageDataDTO array.
        return messages(mvc.perform(get(path)));
    }

    protected List<MessageDataDTO> push(String channel, String json) throws Exception {
        // POSTs the json to /push/ plus the channel and reads the reply the same way.
        return messages(mvc.perform(post("/push/" + channel).content(json)));
    }

    private static List<MessageDataDTO> messages(ResultActions result) throws Exception {
        return JSON.parseArray(result.andExpect(status().isOk()).andReturn().getResponse().getContentAsString(UTF_8), MessageDataDTO.class);
    }

    protected JdbcTemplate jdbc(String dataSource) {
        // A new JdbcTemplate on the named DataSource bean for each call.
        return new JdbcTemplate(context.getBean(dataSource, DataSource.class));
    }

    protected static JSONObject record(MessageDataDTO message) {
        return JSON.parseObject(message.getJsonData());
    }

    protected static void assertKind(MessageTypeEnum kind, MessageDataDTO message) {
        // A message kind is checked by both its code and its type.
        assertEquals(kind.getCode(), message.getCode());
        assertEquals(kind.getType(), message.getType());
    }
}
