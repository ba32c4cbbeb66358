/*
 * Turns a search query from the query field into a JSON request body for the bioregister search
 * API, with one path for vector searches and one for clone searches. Each generate method fills
 * REQUEST_TEMPLATE with two strings that are built from the same input independently: a query with
 * a ? for each value, and the matching parameter list. The two must agree in count and order. A
 * query containing BASIC_SEARCH_QUERY_SIGNATURE takes a basic branch that searches one value over
 * a fixed list of columns; any other query is rewritten field by field. All methods are static,
 * and the logger is the only state.
 */
package com.nordedex.bip.utils;

import com.nordedex.bip.config.SearchConstants;
import com.nordedex.bip.meta.SearchApiEnum;
import com.nordedex.bip.meta.SearchFieldsEnum;
import com.nordedex.bip.meta.SequenceType;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@UtilityClass
public class SearchUtils {

    /**
     * The slots are, in order, the bracketed query, its parameters, the limit and the offset. The
     * literal false after the parameters fills the last ?, so the built parameter list must not
     * cover it.
     */
    public static final String REQUEST_TEMPLATE = "{\"query\": \"( %s ) and deleted = ?\", \"parameters\": [%s, false], \"limit\": %s, \"offset\": %s}";
    public static final String BASIC_SEARCH_QUERY_SIGNATURE = "Basic search for";
    private static final Logger logger = Logger.getLogger(SearchUtils.class.getName());
    public static final String EQUALS_CONSTANT = " = ";
    public static final String ILIKE_CONSTANT = " ilike ";

    /**
     * The limit is always SearchConstants.BATCH_SIZE, so only the offset changes between pages.
     */
    public static String generateVectorSearchRequestBody(String query, int offset){
        return String.format(REQUEST_TEMPLATE, toJsonQuery(buildVectorQueryString(query)), buildVectorQueryParameters(query), SearchConstants.BATCH_SIZE, offset);
    }

    public static String generateCloneSearchRequestBody(String query, int offset){
        return String.format(REQUEST_TEMPLATE, toJsonQuery(buildCloneQueryString(query)), buildCloneQueryParameters(query), SearchConstants.BATCH_SIZE, offset);
    }

    /**
     * The query holds no brackets of its own, so none may close the one that keeps "and deleted
     * = ?" over the whole query; it goes into the body as JSON text.
     */
    private static String toJsonQuery(String query) {
        return toJsonText(query.replaceAll("[()]", ""));
    }

    /**
     * Text as it goes inside a JSON string: quotes, backslashes and control characters escaped.
     */
    private static String toJsonText(String text) {
        return new String(JsonStringEncoder.getInstance().quoteAsString(text));
    }

    /**
     * In a basic search each vector column gets an ilike clause, joined by OR.
     * buildVectorQueryParameters repeats the value once per column, so three columns give three ?
     * and three copies.
     */
    private static String buildVectorQueryString(String query){
        if (query.contains(BASIC_SEARCH_QUERY_SIGNATURE)) {
            return SearchApiEnum.getVectorValues().stream()
                    .map(SearchApiEnum::getName)
                    .map(code -> String.format("%s ilike ?", code))
                    .collect(Collectors.joining(" OR "));
        } else {
            return transformQuery(query, true);
        }
    }


    /**
     * In a basic clone search the DEFAULT_SUBTYPE clause stays only if the value is a standard
     * type's search word. buildCloneQueryParameters adds the type number in just that case, which
     * keeps the counts equal.
     */
    private static String buildCloneQueryString(String query){
        if (query.contains(BASIC_SEARCH_QUERY_SIGNATURE)) {
            Pattern pattern = Pattern.compile(SearchConstants.VALUE_SEARCH_PATTERN);
            Matcher matcher = pattern.matcher(query);
            List<SearchApiEnum> values = SearchApiEnum.getCloneValues();
            if (matcher.find()) {
                Integer typeNum = findStandardTypeNumForBasicSearch(matcher.group());
                if (typeNum==null){
                    values.remove(SearchApiEnum.DEFAULT_SUBTYPE);
                }
            } else {
                logger.warning("Could not find search string");
            }
            return values.stream()
                    .map(SearchApiEnum::getName)
                    .map(code -> String.format("%s ilike ?", code))
                    .collect(Collectors.joining(" OR "));
        } else {
            // Translate between the query string format used in the query field to the query string format required
            // by the bioregister
            String queryString = query.replace(" is ", EQUALS_CONSTANT)
                    .replace(" contains ", ILIKE_CONSTANT);

            return transformQuery(queryString, false);
        }
    }

    /**
     * Values become ? before the field names are mapped, so a field name written inside a value is
     * not rewritten. The subtype clause is handled before that step, because it needs the value to
     * choose its column.
     */
    @NotNull
    private static String transformQuery(String query, boolean isVector) {
        // Translate between the query string format used in the query field to the query string format required
        // by the bioregister
        String replacedQuery = query
                .replace(" is ", EQUALS_CONSTANT)
                .replace(" contains ", ILIKE_CONSTANT);
        replacedQuery = replacedQuery
                .replace(SearchFieldsEnum.TYPE.getBioregisterFieldName(), SearchFieldsEnum.TYPE.getBioregisterFieldCode());

        replacedQuery = replaceSubtypeQuery( replacedQuery, isVector);

        Pattern pattern = Pattern.compile(SearchConstants.VALUE_SEARCH_PATTERN);
        Matcher matcher = pattern.matcher(replacedQuery);
        // The matcher scans the string as it was when the matcher was created, while each replace
        // swaps every copy of the found text at once, so a value that appears twice is replaced on
        // its first find.
        while (matcher.find()) {
            replacedQuery = replacedQuery.replace(matcher.group(), "?");
        }

        for (SearchFieldsEnum searchField : SearchFieldsEnum.values()) {
            if (!SearchFieldsEnum.SUBTYPE.equals(searchField) && !SearchFieldsEnum.TYPE.equals(searchField))
                replacedQuery = replacedQuery.replace(searchField.getBioregisterFieldName(), searchField.getBioregisterFieldCode());
        }

        // The longer forms with a joining AND or OR come first, so removing the first, a middle or
        // the last apiSelector condition leaves no dangling operator. The bare form handles a
        // query made of that condition alone.
        replacedQuery = replacedQuery
                .replace(" AND apiSelector = ?", "")
                .replace(" OR apiSelector = ?", "")
                .replace("apiSelector = ? AND ", "")
                .replace("apiSelector = ? OR ", "")
                .replace("apiSelector = ?", "");

        // When no parameter is collected, getStringForQueryParams returns "%", which fills this
        // single ? and matches any name.
        if(replacedQuery.isEmpty()) {
            replacedQuery = SearchApiEnum.SEQUENCE_NAME.getName() + " ilike ?";
        }
        return replacedQuery;
    }

    /**
     * Each subtype-equals-value expression becomes a fixed clause whose value is a ? written
     * inside quotes. Vectors always use CUSTOM_SUBTYPE. Clones use DEFAULT_SUBTYPE when the value
     * is a SequenceType name in any letter case, and CUSTOM_SUBTYPE otherwise.
     */
    @NotNull
    private static String replaceSubtypeQuery(String query, boolean isVector) {
        Pattern customSubTypePattern = Pattern.compile(SearchFieldsEnum.SUBTYPE.getBioregisterFieldName() + EQUALS_CONSTANT + SearchConstants.VALUE_SEARCH_PATTERN);
        Matcher subTypeMatcher = customSubTypePattern.matcher(query);
        while (subTypeMatcher.find()) {
            String foundExpression = subTypeMatcher.group();
            Pattern valuePattern = Pattern.compile(SearchConstants.VALUE_SEARCH_PATTERN);
            Matcher valueMatcher = valuePattern.matcher(foundExpression);
            if (valueMatcher.find()) {
                Integer typeNum = findStandardTypeNumForAdvancedSearch(valueMatcher.group());
                String replacement;
                if (isVector){
                    replacement = SearchApiEnum.CUSTOM_SUBTYPE.getName() + " = '?'";
                } else {
                    replacement = typeNum != null ?
                            SearchApiEnum.DEFAULT_SUBTYPE.getName() + " = '?'" :
                            SearchApiEnum.CUSTOM_SUBTYPE.getName() + " = '?'";
                }

                query = query.replace(subTypeMatcher.group(), replacement);
            } else {
                logger.log(Level.SEVERE, "Could not find a value in the expression=" + foundExpression);
            }
        }
        return query;
    }

    private static String buildVectorQueryParameters(String query){
        StringBuilder queryParameters = new StringBuilder();
        Pattern pattern = Pattern.compile(SearchConstants.VALUE_SEARCH_PATTERN);
        Matcher matcher = pattern.matcher(query);
        if (query.contains(BASIC_SEARCH_QUERY_SIGNATURE)) {
            if (matcher.find()) {
                String valueLike = basicSearchQuery(matcher.group());
                return String.join(", ", Collections.nCopies(SearchApiEnum.getVectorValues().size(), valueLike));
            }else {
                logger.warning("Could not find search string");
            }
        }
        return getStringForQueryParams(query, queryParameters, pattern, matcher, true);
    }

    /**
     * Walks the values from left to right and appends one JSON string per value, each led by ", "
     * (the first one is dropped at the end). A value after contains is wrapped in %, a value after
     * Type is is left out, and for clones a subtype that names a SequenceType is sent as its type
     * number.
     */
    private static String getStringForQueryParams(String query, StringBuilder queryParameters, Pattern pattern, Matcher matcher, boolean isVector) {
        while (matcher.find()) {
            String parameter = lettersTrim("'", matcher.group().replace("\"", ""));

            if (query.substring(0, matcher.start()).contains("Subtype is")) {
                if (!isVector) {
                    for (SequenceType sequenceType : SequenceType.values()) {
                        // A matching name, in any letter case as in replaceSubtypeQuery, is sent
                        // as its type number.
                        if (StringUtils.equalsIgnoreCase(parameter, sequenceType.getName())) {
                            parameter = Integer.toString(sequenceType.getTypeNum());
                        }
                    }
                }
                parameter = parameter.replace("\"", "");
            }

            if (query.substring(0, matcher.start()).contains("Project is")) {
                parameter = parameter.replace("\"", "");
            }
            if (query.substring(0, matcher.start()).contains("contains")) {
                queryParameters.append(", \"%").append(toJsonText(parameter)).append("%\"");
            } else if (query.substring(0, matcher.start()).contains("Type is")) {
                logger.info("query parameter not added");
            } else {
                queryParameters.append(", \"").append(toJsonText(parameter)).append("\"");
            }
            // Cutting the query past this value and restarting the matcher means the checks above
            // only see the text between the previous value and this one.
            query = query.substring(matcher.start() + matcher.group().length());
            matcher = pattern.matcher(query);
        }
        // With no value found, the single "%" parameter matches any text under ilike.
        if (queryParameters.length() == 0) {
            return "\"%\"";
        } else {
            return queryParameters.substring(2);
        }
    }

    /**
     * For example, 'abc ' becomes "%abc%", ready to be used as an ilike parameter.
     */
    @NotNull
    private static String basicSearchQuery(String foundValue) {
        String value = lettersTrim("'", foundValue);
        String quoteTrimmedString = value.replaceAll("^\"|\"$", "").trim();
        return  "\"%" + toJsonText(quoteTrimmedString) +"%\"";
    }

    /**
     * The basic branch sends the value once for each clone column except DEFAULT_SUBTYPE, then
     * adds the type number as a string when the value names a standard type.
     */
    private static String buildCloneQueryParameters(String query){
        StringBuilder queryParameters = new StringBuilder();
        Pattern pattern = Pattern.compile(SearchConstants.VALUE_SEARCH_PATTERN);
        Matcher matcher = pattern.matcher(query);
        if (query.contains(BASIC_SEARCH_QUERY_SIGNATURE)) {
            if (matcher.find()) {
                String valueLike = basicSearchQuery(matcher.group());
                Integer typeNum = findStandardTypeNumForBasicSearch(matcher.group());
                int numberOfDefaultParameters = SearchApiEnum.getCloneValues().size() - 1;
                List<String> immutableParameters = Collections.nCopies(numberOfDefaultParameters, valueLike);
                List<String> parameters = new ArrayList<>(immutableParameters);
                if (typeNum!=null) {
                    parameters.add("\"" + typeNum + "\"");
                }
                return String.join(", ", parameters);
            } else {
                logger.warning("Could not find search string");
            }
        }
        return getStringForQueryParams(query, queryParameters, pattern, matcher, false);
    }

    /**
     * Strips one single quote, then one double quote, from each end, and compares the rest,
     * ignoring case, with every search word; the first match wins.
     */
    @Nullable
    private static Integer findStandardTypeNumForBasicSearch(String singleAndDoubleQuotedValue) {
        String value = lettersTrim("\"", lettersTrim("'", singleAndDoubleQuotedValue));
        for (SequenceType type : SequenceType.values()) {
                for (String searchWord : type.getBioregisterSearchWords()) {
                    if (StringUtils.equalsIgnoreCase(value.trim(), searchWord)) {
                        // Values containing "non" must not match CODING_DNA
                        if (!type.equals(SequenceType.CODING_DNA) || !StringUtils.containsIgnoreCase(value, "non")) {
                            return type.getTypeNum();
                        }
                    }
                }
        }
        return null;
    }

    @Nullable
    private static Integer findStandardTypeNumForAdvancedSearch(String singleAndDoubleQuotedValue) {
        String value = lettersTrim("\"", lettersTrim("'", singleAndDoubleQuotedValue));
        for (SequenceType type : SequenceType.values()) {
            if (StringUtils.equalsIgnoreCase(value, type.getName())) {
                return type.getTypeNum();
            }
        }
        return null;
    }

    /**
     * Removes the given character from each end if present, then surrounding whitespace. Only one
     * character is dropped per end, so callers pass a single character. Example: 'abc' gives abc.
     */
    @NotNull
    private static String lettersTrim(String letters, String stringToTrim) {
        if (stringToTrim.startsWith(letters)) {
            stringToTrim = stringToTrim.substring(1);
        }
        if (stringToTrim.endsWith(letters)) {
            stringToTrim = stringToTrim.substring(0, stringToTrim.length() - 1);
        }
        return stringToTrim.trim();
    }
}
