/*
 * Pins down how SearchUtils turns a query string of the form Field operator 'value' into the JSON
 * body of a search request, for both clone and vector searches. Each expected body puts the
 * translated clauses in parentheses followed by and deleted = ?. It lists the values as parameters
 * in query order with false last for deleted, and ends with limit 100 and offset 0. Field labels
 * become codes, is becomes =, contains becomes ilike with the value wrapped in %, and Type clauses
 * are dropped. The two generators differ in how Subtype is sent and in which fields a basic search
 * covers.
 */
package com.nordedex.bip.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class SearchUtilsTest {

    @Test
    void shouldReplaceIsForEqualsAndSearchNameForSearchCode() {
        // Clone search maps Bioregister Id to bioregId and is to =, and sends the raw value as the
        // parameter with no % added.
        String searchQuery = "Bioregister Id is 'id'";
        // Every case passes 0 as the second argument and expects limit 100 with offset 0.
        String expectedRequestBody = "{\"query\": \"( bioregId = ? ) and deleted = ?\", \"parameters\": [\"id\", false], \"limit\": 100, \"offset\": 0}";
        String requestBody = SearchUtils.generateCloneSearchRequestBody(searchQuery, 0);
        Assertions.assertEquals(expectedRequestBody, requestBody);
    }

    @Test
    void shouldReplaceContainsForLikeAndSearchNameForSearchCode() {
        String searchQuery = "Bioregister Id contains 'id'";
        // Contains becomes ilike, and the value id is sent as %id% so it matches anywhere in the
        // field.
        String expectedRequestBody = "{\"query\": \"( bioregId ilike ? ) and deleted = ?\", \"parameters\": [\"%id%\", false], \"limit\": 100, \"offset\": 0}";
        String requestBody = SearchUtils.generateVectorSearchRequestBody(searchQuery, 0);
        Assertions.assertEquals(expectedRequestBody, requestBody);
    }

    private static Stream<Arguments> parsingSources() {
        // Only the outermost single quotes around each value are removed, so 'id2'' yields id2'
        // while inner quotes and double spaces survive. Non-ASCII and percent characters pass into
        // the parameters unchanged; a backslash is escaped for JSON.
        return Stream.of(
            Arguments.of("Simple non-latin",
                "Sequence Name contains '\u0460\u00d1' AND Bioregister Id contains 'id2'",
                "name ilike ? AND bioregId ilike ?",
                "\"%\u0460\u00d1%\", \"%id2%\""),
            Arguments.of("Quotes and whitespaces",
                "Sequence Name contains 'abc'' 'cbb'  ''' AND Bioregister Id contains 'id2''",
                "name ilike ? AND bioregId ilike ?",
                "\"%abc'' 'cbb'  ''%\", \"%id2'%\""),
            Arguments.of("ASCII graphics and other",
                "Sequence Name contains '\u2190\u2100\u23a3' AND Bioregister Id contains '\u23a3\u23a3'",
                "name ilike ? AND bioregId ilike ?",
                "\"%\u2190\u2100\u23a3%\", \"%\u23a3\u23a3%\""),
            Arguments.of("Arabic and Chinese",
                "Sequence Name contains '\u5010\u5031' AND Bioregister Id contains '\u0683\u0683\u0634'",
                "name ilike ? AND bioregId ilike ?",
                "\"%\u5010\u5031%\", \"%\u0683\u0683\u0634%\""),
            Arguments.of("Square brackets and all basic special symbols 1",
                "Sequence Name contains '!@#$%^&*()_-=+]\\['/.,`~' AND Bioregister Id contains '\\['/.,`~'",
                "name ilike ? AND bioregId ilike ?",
                "\"%!@#$%^&*()_-=+]\\\\['/.,`~%\", \"%\\\\['/.,`~%\""),
            Arguments.of("Square brackets and all basic special symbols 2",
                "Sequence Name is '!@#$%^&*()_-=+]\\['/.,`~' OR Bioregister Id is ']\\['/.,`~'",
                "name = ? OR bioregId = ?",
                "\"!@#$%^&*()_-=+]\\\\['/.,`~\", \"]\\\\['/.,`~\"")
        );
    }

    /**
     * Every source row goes through the vector generator. Only the clause text and the parameter
     * list vary, so the fixed wrapper is rebuilt here around them; the name pattern puts the case
     * label in the test report.
     */
    @MethodSource("parsingSources")
    @ParameterizedTest(name = "{index} - case ={0}")
    void toProjectData_fromString(
        String name,
        String searchQuery,
        String expectedQuery,
        String expectedParams
    ) {
        // For the first row this gives ( name ilike ? AND bioregId ilike ? ) and deleted = ?. The
        // typed connectors keep their upper case while the appended and stays lower case.
        String expectedRequestBody =
            "{\"query\": \"( " + expectedQuery + " ) and deleted = ?\", \"parameters\": [" + expectedParams + ", false], \"limit\": 100, \"offset\": 0}";
        String requestBody = SearchUtils.generateVectorSearchRequestBody(searchQuery, 0);
        Assertions.assertEquals(expectedRequestBody, requestBody);
    }

    @Test
    void shouldReplaceContainsForLikeAndSearchNameForSearchCode_forSequences() {
        // The Type is 'Clone' clause is removed together with its AND, leaving one clause and one
        // value parameter.
        String searchQuery = "Bioregister Id contains 'id' AND Type is 'Clone'";
        String expectedRequestBody = "{\"query\": \"( bioregId ilike ? ) and deleted = ?\", \"parameters\": [\"%id%\", false], \"limit\": 100, \"offset\": 0}";
        String requestBody = SearchUtils.generateCloneSearchRequestBody(searchQuery, 0);
        Assertions.assertEquals(expectedRequestBody, requestBody);
    }

    @Test
    void shouldCreateDefaultSubtypeQuery() {
        // In clone search a standard subtype name is sent as its type number: Protein becomes type
        // = ? with the parameter "1", as a string.
        String searchQuery = "Subtype is 'Protein'";
        String expectedRequestBody = "{\"query\": \"( type = ? ) and deleted = ?\", \"parameters\": [\"1\", false], \"limit\": 100, \"offset\": 0}";
        String requestBody = SearchUtils.generateCloneSearchRequestBody(searchQuery, 0);
        Assertions.assertEquals(expectedRequestBody, requestBody);
    }

    @Test
    void shouldCreateCustomSubtypeQuery() {
        // A name that is not a standard subtype goes to the subType field exactly as written.
        String searchQuery = "Subtype is 'Protein_my_company'";
        String expectedRequestBody = "{\"query\": \"( subType = ? ) and deleted = ?\", \"parameters\": " +
            "[\"Protein_my_company\", false], \"limit\": 100, \"offset\": 0}";
        String requestBody = SearchUtils.generateCloneSearchRequestBody(searchQuery, 0);
        Assertions.assertEquals(expectedRequestBody, requestBody);
    }

    @Test
    void shouldCreateCustomSubtypeQuery_fewParameters() {
        // Several Subtype clauses keep their OR connectors, and their values keep query order
        // before the false for deleted.
        String searchQuery = "Subtype is 'Protein_my_company' OR Subtype is 'dna_protozoa'";
        String expectedRequestBody = "{\"query\": \"( subType = ? OR subType = ? ) and deleted = ?\", \"parameters\": " +
            "[\"Protein_my_company\", \"dna_protozoa\", false], \"limit\": 100, \"offset\": 0}";
        String requestBody = SearchUtils.generateVectorSearchRequestBody(searchQuery, 0);
        Assertions.assertEquals(expectedRequestBody, requestBody);
    }

    @Test
    void shouldCustomSearchForCloneDefaultSubtypeInVectors() {
        // Vector search sends even a standard name such as Protein to subType unchanged, unlike
        // the clone search in shouldCreateDefaultSubtypeQuery.
        String searchQuery = "Subtype is 'Protein'";
        String expectedRequestBody = "{\"query\": \"( subType = ? ) and deleted = ?\", \"parameters\": " +
            "[\"Protein\", false], \"limit\": 100, \"offset\": 0}";
        String requestBody = SearchUtils.generateVectorSearchRequestBody(searchQuery, 0);
        Assertions.assertEquals(expectedRequestBody, requestBody);
    }

    @Test
    void shouldUseCustomSubtypesFromVectorSearch_fewParameters() {
        // Standard and custom names mix freely here, and a value with a space such as Coding RNA
        // stays one parameter.
        String searchQuery = "Subtype is 'Protein' OR Subtype is 'Coding RNA' OR Subtype is 'custom_rna'";
        String expectedRequestBody = "{\"query\": \"( subType = ? OR subType = ? OR subType = ? ) and deleted = ?\", \"parameters\": " +
            "[\"Protein\", \"Coding RNA\", \"custom_rna\", false], \"limit\": 100, \"offset\": 0}";
        String requestBody = SearchUtils.generateVectorSearchRequestBody(searchQuery, 0);
        Assertions.assertEquals(expectedRequestBody, requestBody);
    }

    @Test
    void shouldDeleteTypeFromQuery() {
        // As with the Clone case, a Type clause is dropped whatever its value.
        String searchQuery = "Bioregister Id contains 'id' AND Type is 'Vector'";
        String expectedRequestBody = "{\"query\": \"( bioregId ilike ? ) and deleted = ?\", \"parameters\": [\"%id%\", false], \"limit\": 100, \"offset\": 0}";
        String requestBody = SearchUtils.generateCloneSearchRequestBody(searchQuery, 0);
        Assertions.assertEquals(expectedRequestBody, requestBody);
    }

    @Test
    void shouldSendStandardSubtypeNameInAnyCaseAsItsTypeNumber() {
        // The lookup of standard subtype names ignores case, so protein still becomes "1".
        String searchQuery = "Subtype is 'protein'";
        String expectedRequestBody = "{\"query\": \"( type = ? ) and deleted = ?\", \"parameters\": [\"1\", false], \"limit\": 100, \"offset\": 0}";
        Assertions.assertEquals(expectedRequestBody, SearchUtils.generateCloneSearchRequestBody(searchQuery, 0));
    }

    @Test
    void valueWithConnectorsBracketsAndQuotesStaysOneParameterOfValidJson() throws Exception {
        // A name such as 'Cut AND paste (v2) "final"' is one value: the query keeps its form and
        // the body is JSON that gives the value back.
        String searchQuery = "Sequence Name contains 'Cut AND paste (v2) OR \"final\"' AND Bioregister Id contains 'id'";
        // Both generators are checked: a clone search with field clauses, and a vector basic
        // search whose value has no OR.
        for (String body : List.of(SearchUtils.generateCloneSearchRequestBody(searchQuery, 0),
                SearchUtils.generateVectorSearchRequestBody("Basic search for 'Cut AND paste (v2) \"final\"'", 0))) {
            JsonNode json = new ObjectMapper().readTree(body);
            // The pattern allows only letters, spaces and ? between the brackets, so brackets or
            // quotes from the value showing up in the query fail this check. The body is passed as
            // the failure message.
            Assertions.assertTrue(json.get("query").asText().matches("\\( [a-zA-Z ?]+ \\) and deleted = \\?"), body);
            // The first parameter must still hold the value's opening text, brackets included,
            // after the % of an ilike match. The tail is not checked, since it differs between the
            // two inputs.
            Assertions.assertTrue(json.get("parameters").get(0).asText().startsWith("%Cut AND paste (v2) "), body);
        }
    }

    @Test
    void shouldReplaceSubtypeValuesWithSubtypeIdInParameters() {
        // Double quotes inside the single quotes are removed before the lookup, so Coding DNA is
        // found as a standard subtype and sent as type "0".
        String searchQuery = "Subtype is '\"Coding DNA\"'";
        String expectedRequestBody = "{\"query\": \"( type = ? ) and deleted = ?\", \"parameters\": [\"0\", false], \"limit\": 100, \"offset\": 0}";
        String requestBody = SearchUtils.generateCloneSearchRequestBody(searchQuery, 0);
        Assertions.assertEquals(expectedRequestBody, requestBody);
    }

    @Test
    void basicCloneSearchForAllFieldsLike() {
        // A basic clone search ORs an ilike clause over bioregId, name, project and subType,
        // repeating the %-wrapped value once per field.
        String searchQuery = "Basic search for 'wkk@$'";
        String expectedRequestBody = "{\"query\": \"( bioregId ilike ? OR name ilike ? OR project ilike ? OR subType ilike ? ) and deleted = ?\", \"parameters\": " +
            "[\"%wkk@$%\", \"%wkk@$%\", \"%wkk@$%\", \"%wkk@$%\", false], \"limit\": 100, \"offset\": 0}";
        String requestBody = SearchUtils.generateCloneSearchRequestBody(searchQuery, 0);
        Assertions.assertEquals(expectedRequestBody, requestBody);
    }

    @Test
    void basicCloneSearchForAllFieldsLike_whenStandardTypeFound_ignoreCase() {
        // Trailing spaces are trimmed, giving %pRoTein%. Because pRoTein matches Protein when case
        // is ignored, a fifth clause type ilike ? is added with the plain number "1" rather than a
        // %-wrapped value.
        String searchQuery = "Basic search for 'pRoTein  '";
        String expectedRequestBody = "{\"query\": \"( bioregId ilike ? OR name ilike ? OR project ilike ? OR subType ilike ? OR type ilike ? ) and deleted = ?\", \"parameters\": " +
            "[\"%pRoTein%\", \"%pRoTein%\", \"%pRoTein%\", \"%pRoTein%\", \"1\", false], \"limit\": 100, \"offset\": 0}";
        String requestBody = SearchUtils.generateCloneSearchRequestBody(searchQuery, 0);
        Assertions.assertEquals(expectedRequestBody, requestBody);
    }

    @Test
    void basicCloneSearchForAllFieldsLike_whenStandardTypeNotFound_ignoreCase() {
        // custom_protein contains protein but is not a standard name, so no type clause is added.
        String searchQuery = "Basic search for 'custom_protein'";
        String expectedRequestBody = "{\"query\": \"( bioregId ilike ? OR name ilike ? OR project ilike ? OR subType ilike ? ) and deleted = ?\", \"parameters\": " +
            "[\"%custom_protein%\", \"%custom_protein%\", \"%custom_protein%\", \"%custom_protein%\", false], \"limit\": 100, \"offset\": 0}";
        String requestBody = SearchUtils.generateCloneSearchRequestBody(searchQuery, 0);
        Assertions.assertEquals(expectedRequestBody, requestBody);
    }

    @Test
    void basicVectorSearchForAllFieldsLike() {
        // A basic vector search covers only bioregId, name and subType, with no project field and
        // no type clause.
        String searchQuery = "Basic search for 'wkk@$'";
        String expectedRequestBody = "{\"query\": \"( bioregId ilike ? OR name ilike ? OR subType ilike ? ) and deleted = ?\", \"parameters\": " +
            "[\"%wkk@$%\", \"%wkk@$%\", \"%wkk@$%\", false], \"limit\": 100, \"offset\": 0}";
        String requestBody = SearchUtils.generateVectorSearchRequestBody(searchQuery, 0);
        Assertions.assertEquals(expectedRequestBody, requestBody);
    }

    @Test
    void basicVectorSearchForAllFieldsLike_withQuotesClear() {
        // Surrounding double quotes are stripped, so the parameters equal those of
        // basicVectorSearchForAllFieldsLike.
        String searchQuery = "Basic search for '\"wkk@$\"'";
        String expectedRequestBody = "{\"query\": \"( bioregId ilike ? OR name ilike ? OR subType ilike ? ) and deleted = ?\", \"parameters\": " +
            "[\"%wkk@$%\", \"%wkk@$%\", \"%wkk@$%\", false], \"limit\": 100, \"offset\": 0}";

        String requestBody = SearchUtils.generateVectorSearchRequestBody(searchQuery, 0);
        Assertions.assertEquals(expectedRequestBody, requestBody);
    }
}
