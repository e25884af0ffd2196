/*
 * Exercises the city patrol pull endpoints against replies stubbed through JobTestSupport. Before
 * each test, login serves the token for the fixed account. servePatrol gives a body only when the
 * request carries that token, and each test calls /pull/{name}, then checks the kind and record of
 * each message in order. Stubs build their reply per request, so they can echo query parameters
 * and show which requests a pull makes and with what values. The last tests show what a pull
 * returns when a reply lacks its list, when a source answers nothing, or when the DTS lookup gives
 * no data.
 */
package com.valdanix.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The city patrol pulls: each logs in with the account and carries the token it gets.
 */
class CityPatrolPullTest extends JobTestSupport {

    @BeforeEach
    void login() {
        // The stub gives a token body only for this tel; any other tel gets null.
        serve("/patrol/login/auth.do", req -> "13800000000".equals(req.params().get("tel")) ? body(Map.of("token", "tok")) : null);
    }

    /**
     * The service answers path only to a request that carries the login token.
     */
    private static void servePatrol(String path, Function<Req, Object> reply) {
        // Prefixes /patrol, so callers pass the path as the service names it. The reply function
        // gets the request so it can echo its params.
        serve("/patrol" + path, req -> "tok".equals(req.headers().getFirst("token")) ? body(reply.apply(req)) : null);
    }

    private static Map<String, String> item(String id, String name) {
        return Map.of("id", id, "name", name);
    }

    /**
     * Asserts one message of kind per expected id, in order, carrying that id under idField.
     */
    private static void assertRecords(MessageTypeEnum kind, String idField, List<MessageDataDTO> messages, String... ids) {
        // Sizes are compared first, so a missing or extra message fails before any index is read.
        assertEquals(ids.length, messages.size());
        for (int i = 0; i < ids.length; i++) {
            assertKind(kind, messages.get(i));
            // Compares each message's record at its position with the expected id, so order
            // matters.
            assertEquals(ids[i], record(messages.get(i)).getString(idField));
        }
    }

    @Test
    void pullArea() throws Exception {
        // Two areas go in, and two PULL_AREA messages come out in the same order: 330106, then
        // 330102.
        servePatrol("/bsp/searchAreasByUser.do", req -> Map.of("list", List.of(item("330106", "西湖区"), item("330102", "上城区"))));
        List<MessageDataDTO> messages = call("/pull/pullArea");
        assertRecords(MessageTypeEnum.PULL_AREA, "id", messages, "330106", "330102");
        assertEquals("西湖区", record(messages.get(0)).getString("name"));
    }

    @Test
    void crimialTypeQueriesTheThreeCaseTypes() throws Exception {
        // The id echoes caseType, so t0, t1 and t2 show three requests with caseType 0, 1 and 2,
        // in that order.
        servePatrol("/case/searchType.do", req -> Map.of("list", List.of(Map.of("id", "t" + req.params().get("caseType"), "type", "x"))));
        assertRecords(MessageTypeEnum.CRIMIAL_TYPE, "id", call("/pull/crimialType"), "t0", "t1", "t2");
    }

    @Test
    void curingReportTarget() throws Exception {
        servePatrol("/report/supervise/detail.do", req -> Map.of("data", List.of(item("r1", "河道保洁"))));
        assertRecords(MessageTypeEnum.CURING_REPORT_TARGET, "id", call("/pull/curingReportTarget"), "r1");
    }

    @Test
    void inspectionItem() throws Exception {
        servePatrol("/inspection/searchItems.do", req -> Map.of("list", List.of(item("i1", "护栏"))));
        assertRecords(MessageTypeEnum.INSPECTION_ITEM, "id", call("/pull/inspectionItem"), "i1");
    }

    @Test
    void inspectionTarget() throws Exception {
        servePatrol("/inspection/searchInsTargets.do", req -> Map.of("data", List.of(item("g1", "闸站"))));
        assertRecords(MessageTypeEnum.INSPECTION_TARGET, "id", call("/pull/inspectionTarget"), "g1");
    }

    @Test
    void dischargePortTargetTakesAllList() throws Exception {
        // Both lists are served, but only o1 comes out, since ResultDischargePortTargetDTO maps
        // allList alone.
        servePatrol("/outfall/searchAround.do", req -> Map.of("allList", List.of(item("o1", "排口一")), "list", List.of(item("o2", "排口二"))));
        assertRecords(MessageTypeEnum.DISCHARGE_PORT_TARGET, "id", call("/pull/dischargePortTarget"), "o1");
    }

    @Test
    void problemSourceQueriesEachDictionaryType() throws Exception {
        // Each request's types param comes back as the code, so the ten expected codes give the
        // dictionary types the pull asks for, in order.
        servePatrol("/base/searchTypes.do", req -> Map.of("list", List.of(Map.of("code", req.params().get("types")))));
        assertRecords(MessageTypeEnum.PROBLEM_SOURCE, "code", call("/pull/problemSource"), "questionSource", "SARiverfacQuestype",
                "SARiverfacMeasure", "SARiverbankfacSlowQues", "SAHistoricalProtectLV", "SAHistoricalProtectST",
                "riverPhotoActivityType", "SARiverfacQuestype4", "SARiverfacQuestype5", "SARiverfacQuestype6");
    }

    @Test
    void aReplyWithoutItsListSkipsOnlyThatRequest() throws Exception {
        // The SARiverfacMeasure request gets a reply with no list. The other nine still yield one
        // message each, so one bad reply costs one record: 10 - 1 = 9.
        servePatrol("/base/searchTypes.do", req -> "SARiverfacMeasure".equals(req.params().get("types"))
                ? Map.of("code", 401) : Map.of("list", List.of(Map.of("code", req.params().get("types")))));
        assertEquals(9, call("/pull/problemSource").size());
        servePatrol("/inspection/searchItems.do", req -> Map.of("code", 401));
        // When its only request comes back without a list, the pull gives an empty list, not null.
        assertEquals(List.of(), call("/pull/inspectionItem"));
    }

    @Test
    void pullOrgTypesEachDepartmentType() throws Exception {
        // Only requests whose value is deptType get a list. The value "d" plus type shows that
        // types 1 to 5 are queried in order.
        servePatrol("/bsp/searchOrgSelectXihu.do", req -> "deptType".equals(req.params().get("value"))
                ? Map.of("list", List.of(Map.of("value", "d" + req.params().get("type")))) : Map.of());
        List<MessageDataDTO> messages = call("/pull/pullOrg");
        assertEquals(5, messages.size());
        MessageTypeEnum[] kinds = {MessageTypeEnum.PULL_ORG_ONE, MessageTypeEnum.PULL_ORG_SEC, MessageTypeEnum.PULL_ORG_THIRD,
            MessageTypeEnum.PULL_ORG_THIRD, MessageTypeEnum.PULL_ORG_FIVE};
        for (int i = 0; i < 5; i++) {
            assertKind(kinds[i], messages.get(i));
            assertEquals("d" + (i + 1), record(messages.get(i)).getString("value"));
        }
    }

    @Test
    void questionClassPairsCaseTypesWithTheDtsTypes() throws Exception {
        // The DTS listAll gives types a and b. It is served under /dts, where dts.url points in
        // this test.
        serve("/dts/crimialType/listAll", req -> body(Map.of("code", 200, "data", List.of(Map.of("type", "a"), Map.of("type", "b")))));
        // The id joins caseType and type, so the six ids show each caseType 0 to 2 paired with
        // each DTS type, with caseType outermost.
        servePatrol("/case/searchTypes.do", req -> Map.of("list", List.of(item(req.params().get("caseType") + req.params().get("type"), "小类"))));
        assertRecords(MessageTypeEnum.QUESTION_CLASS, "id", call("/pull/questionClass"), "0a", "0b", "1a", "1b", "2a", "2b");
    }

    @Test
    void questionClassWithoutDtsTypesGivesNothing() throws Exception {
        // A DTS reply with code 0 and no data.
        serve("/dts/crimialType/listAll", req -> body(Map.of("code", 0)));
        // Without DTS types the pull returns null, unlike the empty list given when a source
        // answers nothing.
        assertNull(call("/pull/questionClass"));
    }

    @Test
    void aSourceThatAnswersNothingGivesAnEmptyList() throws Exception {
        // Both stubs return null for every request, and each pull still answers with an empty
        // list.
        serve("/patrol/bsp/searchAreasByUser.do", req -> null);
        serve("/patrol/report/supervise/detail.do", req -> null);
        assertEquals(List.of(), call("/pull/pullArea"));
        assertEquals(List.of(), call("/pull/curingReportTarget"));
    }
}
