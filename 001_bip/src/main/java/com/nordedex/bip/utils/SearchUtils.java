/*
 * Turns a user search expression into the JSON body of a paged query request, for either a vector
 * search or a clone search. Each body joins two outputs built from the same expression: a query
 * string with its values replaced by ? placeholders, and a list of those values as JSON strings.
 * The two pair by position, so they must agree in count and order. A basic search ORs one ilike
 * clause per searchable field and repeats its single value for each. An advanced search rewrites
 * each clause's operator and field name into the target's codes.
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

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A utility class which encloses some common search utils methods
 */
public final class SearchUtils {

    /**
     * The slots are filled in order with the query, the parameter list, the page size and the
     * offset. The template adds its own deleted clause, whose value false follows the caller's
     * parameters, so the list must give exactly one value per ? in the query.
     */
    public static final String REQUEST_TEMPLATE = "{\"query\": \"( %s ) and deleted = ?\", \"parameters\": [%s, false], \"limit\": %s, \"offset\": %s}";
    /**
     * A query containing this phrase anywhere takes the basic-search path in every builder below.
     */
    public static final String BASIC_SEARCH_QUERY_SIGNATURE = "Basic search for";
    public static final String EQUALS_CONSTANT = " = ";
    public static final String ILIKE_CONSTANT = " ilike ";

    private static final Logger logger = Logger.getLogger(SearchUtils.class.getName());

    public static String generateVectorSearchRequestBody(String query, int offset) {
        return String.format(REQUEST_TEMPLATE, toJsonQuery(buildVectorQueryString(query)), buildVectorQueryParameters(query), SearchConstants.BATCH_SIZE, offset);
    }

    public static String generateCloneSearchRequestBody(String query, int offset) {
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
     * Build query string for vector search with parameters placeholder included, depending if it is a basic or
     * advanced search.
     *
     * @param query Query expression
     * @return Bioregistry query string with dynamic placeholder values.
     */
    private static String buildVectorQueryString(String query) {
        // The parameter side repeats the value once per getVectorValues() entry, so clauses and
        // parameters stay equal in number as long as both read that list.
        if (query.contains(BASIC_SEARCH_QUERY_SIGNATURE)) {
            return SearchApiEnum.getVectorValues().stream().
                    map(SearchApiEnum::getName).
                    map(code -> String.format("%s ilike ?", code)).
                    collect(Collectors.joining(" OR "));
        }
        return transformQuery(query, true);
    }

    private static String buildCloneQueryString(String query) {
        if (query.contains(BASIC_SEARCH_QUERY_SIGNATURE)) {
            // 'Basic search for'

            Pattern pattern = Pattern.compile(SearchConstants.VALUE_SEARCH_PATTERN);
            Matcher matcher = pattern.matcher(query);
            List<SearchApiEnum> values = SearchApiEnum.getCloneValues();
            if (!matcher.find()) {
                logger.warning("Could not find search string");
            } else {
                // A value that is not a standard type word drops the DEFAULT_SUBTYPE clause.
                // buildCloneQueryParameters then also leaves out the type number, so both sides
                // shrink by one.
                Integer typeNum = findStandardTypeNumForBasicSearch(matcher.group());
                if (typeNum == null) {
                    values.remove(SearchApiEnum.DEFAULT_SUBTYPE);
                }
            }
            return values.stream().
                    map(SearchApiEnum::getName).
                    map(code -> String.format("%s ilike ?", code)).
                    collect(Collectors.joining(" OR "));
        }

        // 'Advanced search'
        String queryString = query.replace(" is ", EQUALS_CONSTANT).
                replace(" contains ", ILIKE_CONSTANT);
        // transformQuery repeats this operator rewrite, but by then no " is " or " contains " is
        // left for it to change.
        return transformQuery(queryString, false);
    }

    /**
     * The order matters. Operators become = and ilike before replaceSubtypeQuery, whose pattern
     * expects "subtype = value". Values become ? before the other field names turn into codes, so
     * a field name inside a quoted value is never rewritten.
     */
    @NotNull
    private static String transformQuery(String query, boolean isVector) {
        String replacedQuery = query.replace(" is ", EQUALS_CONSTANT).
                replace(" contains ", ILIKE_CONSTANT);
        replacedQuery = replacedQuery.replace(SearchFieldsEnum.TYPE.getBioregisterFieldName(), SearchFieldsEnum.TYPE.getBioregisterFieldCode());
        replacedQuery = replaceSubtypeQuery(replacedQuery, isVector);
        Pattern pattern = Pattern.compile(SearchConstants.VALUE_SEARCH_PATTERN);
        Matcher matcher = pattern.matcher(replacedQuery);
        // The matcher scans the text as it stood before the loop, while each value found is
        // replaced at every occurrence in the working copy. A repeated value is therefore already
        // gone when it is found again.
        while (matcher.find()) {
            replacedQuery = replacedQuery.replace(matcher.group(), "?");
        }
        for (SearchFieldsEnum searchField : SearchFieldsEnum.values()) {
            if (!SearchFieldsEnum.SUBTYPE.equals(searchField) && !SearchFieldsEnum.TYPE.equals(searchField)) {
                replacedQuery = replacedQuery.replace(searchField.getBioregisterFieldName(), searchField.getBioregisterFieldCode());
            }
        }
        // apiSelector clauses are dropped whether they follow another clause, lead the query or
        // stand alone. The joined forms go first, so no dangling AND or OR is left.
        replacedQuery = replacedQuery.replace(" AND apiSelector = ?", "").
                replace(" OR apiSelector = ?", "").
                replace("apiSelector = ? AND ", "").
                replace("apiSelector = ? OR ", "").
                replace("apiSelector = ?", "");
        // An expression made only of apiSelector clauses ends up empty and falls back to one
        // sequence-name ilike clause.
        if (replacedQuery.isEmpty()) {
            replacedQuery = SearchApiEnum.SEQUENCE_NAME.getName() + " ilike ?";
        }
        return replacedQuery;
    }

    /**
     * Replaces subtype expressions in a query with the default or custom subtype field and a placeholder, as expected
     * by Bioregistry. Executes regex over original query.
     *
     * @param query user query None-null.
     * @return String of transformed query for Bioregistry.
     */
    @NotNull
    private static String replaceSubtypeQuery(String query, boolean isVector) {
        // Matches the subtype field, " = " and a value, so it only works after the operator
        // rewrite. Matching runs on the query as passed in, while replacements go into the working
        // copy.
        Pattern customSubTypePattern = Pattern.compile(SearchFieldsEnum.SUBTYPE.getBioregisterFieldName() + EQUALS_CONSTANT + SearchConstants.VALUE_SEARCH_PATTERN);
        Matcher subTypeMatcher = customSubTypePattern.matcher(query);
        while (subTypeMatcher.find()) {
            String foundExpression = subTypeMatcher.group();
            Pattern valuePattern = Pattern.compile(SearchConstants.VALUE_SEARCH_PATTERN);
            Matcher valueMatcher = valuePattern.matcher(foundExpression);
            if (valueMatcher.find()) {
                Integer typeNum = findStandardTypeNumForAdvancedSearch(valueMatcher.group());
                String replacement;
                // Vector search always targets CUSTOM_SUBTYPE. Clone search uses DEFAULT_SUBTYPE
                // for a standard type name in any letter case, which pairs with the type number
                // getStringForQueryParams puts in the parameters.
                if (isVector) {
                    replacement = SearchApiEnum.CUSTOM_SUBTYPE.getName() + EQUALS_CONSTANT + "'?'";
                } else {
                    replacement = typeNum != null ?
                            SearchApiEnum.DEFAULT_SUBTYPE.getName() + EQUALS_CONSTANT + "'?'"
                            : SearchApiEnum.CUSTOM_SUBTYPE.getName() + EQUALS_CONSTANT + "'?'";
                }
                query = query.replace(subTypeMatcher.group(), replacement);
            } else {
                logger.log(Level.SEVERE, "Could not find a value in the expression=" + foundExpression);
            }
        }
        return query;
    }

    /**
     * Identifies quoted expressions in query string and add them as function parameters.
     *
     * @param query user query None-null.
     * @return String of json parameters fully parsed, including double quotes
     */
    private static String buildVectorQueryParameters(String query) {
        StringBuilder queryParameters = new StringBuilder();
        Pattern pattern = Pattern.compile(SearchConstants.VALUE_SEARCH_PATTERN);
        Matcher matcher = pattern.matcher(query);

        if (query.contains(BASIC_SEARCH_QUERY_SIGNATURE)) {
            // 'Basic search for'

            if (matcher.find()) {
                // For example, a found value "abc" with three vector fields gives "%abc%",
                // "%abc%", "%abc%".
                String valueLike = basicSearchQuery(matcher.group());
                return String.join(", ", Collections.nCopies(SearchApiEnum.getVectorValues().size(), valueLike));
            }
            logger.warning("Could not find search string");
        }

        return getStringForQueryParams(query, queryParameters, pattern, matcher, true);
    }

    private static String getStringForQueryParams(String query, StringBuilder queryParameters, Pattern pattern, Matcher matcher, boolean isVector) {
        while (matcher.find()) {
            String parameter = lettersTrim("'", matcher.group().replace("\"", ""));
            // At the end of each pass the query is cut past the value, so these prefix checks see
            // only the text since the previous value, which is the current clause's field and
            // operator. The checks are case-sensitive, so "Subtype is" does not trip the "Type is"
            // test.
            if (query.substring(0, matcher.start()).contains("Subtype is")) {
                if (!isVector) {
                    // In clone search a standard type name, in any letter case, becomes its type
                    // number, which pairs with the DEFAULT_SUBTYPE clause.
                    for (SequenceType sequenceType : SequenceType.values()) {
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
            // A contains clause wraps the value in %, so abc becomes "%abc%". A Type clause's
            // value adds no parameter.
            if (query.substring(0, matcher.start()).contains("contains")) {
                queryParameters.append(", \"%").append(toJsonText(parameter)).append("%\"");
            } else if (query.substring(0, matcher.start()).contains("Type is")) {
                logger.info("query parameter not added");
            } else {
                queryParameters.append(", \"").append(toJsonText(parameter)).append("\"");
            }

            query = query.substring(matcher.start() + matcher.group().length());
            matcher = pattern.matcher(query);
        }

        // If no search criteria is supplied, search for all.
        if (queryParameters.length() == 0) {
            return "\"%\"";
        }

        // substring(2) drops the ", " written before the first parameter.
        return queryParameters.substring(2);
    }

    /**
     * Wraps the basic search value in ilike wildcards, e.g. for a query like: 'Basic search for "PO2339"'
     *
     * @param foundValue Quoted value found in the query
     * @return Query parameter wrapped in double-quotes
     */
    @NotNull
    private static String basicSearchQuery(String foundValue) {
        // A found value '"PO2339"' loses the single quotes, then the double quotes and surrounding
        // spaces, giving "%PO2339%".
        String value = lettersTrim("'", foundValue);
        String quoteTrimmedString = value.
                replaceAll("^\"|\"$", "").
                trim();
        return "\"%" + toJsonText(quoteTrimmedString) + "%\"";
    }

    private static String buildCloneQueryParameters(String query) {
        StringBuilder queryParameters = new StringBuilder();
        Pattern pattern = Pattern.compile(SearchConstants.VALUE_SEARCH_PATTERN);
        Matcher matcher = pattern.matcher(query);

        if (query.contains(BASIC_SEARCH_QUERY_SIGNATURE)) {
            // 'Basic search for'
            if (matcher.find()) {
                String valueLike = basicSearchQuery(matcher.group());
                Integer typeNum = findStandardTypeNumForBasicSearch(matcher.group());

                // The value fills every clone slot but one, and the type number takes the last
                // slot when there is one. Parameters pair by position, so the number lines up with
                // DEFAULT_SUBTYPE only when that entry is last in getCloneValues().
                int numberOfDefaultParameters = SearchApiEnum.getCloneValues().size() - 1;
                List<String> immutableParameters = Collections.nCopies(numberOfDefaultParameters, valueLike);
                List<String> parameters = new ArrayList<>(immutableParameters);
                if (typeNum != null) {
                    parameters.add("\"" + typeNum + "\"");
                }
                return String.join(", ", parameters);
            }
            logger.warning("Could not find search string");
        }

        // 'Advanced search'
        return getStringForQueryParams(query, queryParameters, pattern, matcher, false);
    }

    /**
     * Compares the trimmed, unquoted value against every search word of every type, ignoring case,
     * and returns the first match in enum order.
     */
    @Nullable
    private static Integer findStandardTypeNumForBasicSearch(String singleAndDoubleQuotedValue) {
        String value = lettersTrim("\"", lettersTrim("'", singleAndDoubleQuotedValue));
        for (SequenceType type : SequenceType.values()) {
            for (String searchWord : type.getBioregisterSearchWords()) {
                if (StringUtils.equalsIgnoreCase(value.trim(), searchWord)) {
                    // A value containing "non" never resolves to CODING_DNA; the loops move on to
                    // later words and types instead.
                    if (!type.equals(SequenceType.CODING_DNA) || !StringUtils.containsIgnoreCase(value, "non")) {
                        return type.getTypeNum();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unlike the basic lookup, this matches only each type's name, never its search words.
     */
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
     * Removes at most one leading and one trailing copy, then trims whitespace; each substring
     * step removes a single character, and every call here passes a single character. So "'abc'"
     * gives "abc" and "''" gives "".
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

    /**
     * Class should never be instantiated.
     */
    private SearchUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
