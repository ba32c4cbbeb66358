/*
 * Tests both ProjectDataMapper conversions: from ProjectMetadata, where id and name are copied,
 * and from a string holding a name, one space and (id:N). Parameterized cases check the parsed
 * name and id on valid input, and a CaughtBipRuntimeException on malformed input.
 */
package com.nordedex.bip.mapper;

import com.nordedex.bip.dto.ProjectMetadata;
import com.nordedex.bip.exception.CaughtBipRuntimeException;
import com.nordedex.bip.meta.ProjectData;

import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class ProjectDataMapperTest {
    private final ProjectDataMapper projectDataMapper = new ProjectDataMapper();


    /**
     * The name is everything before the space and the parenthesised id, so it may itself hold #,
     * :, @ and spaces. In the second case the double space before (id:99) leaves one trailing
     * space in the name.
     */
    private static Stream<Arguments> successCases() {
        return Stream.of(
                Arguments.of("Experiment #1_245::London# (id:189)", "Experiment #1_245::London#", 189L),
                Arguments.of("-= eucariote @#$%!id1234_2  (id:99)", "-= eucariote @#$%!id1234_2 ", 99L)
        );
    }

    /**
     * Each case breaks one part of the pattern: the opening parenthesis, the digits after id:, a
     * non-empty name, the separating space or the closing parenthesis.
     */
    private static Stream<Arguments> failCases() {
        return Stream.of(
                Arguments.of("missing init parenthesis", "some stuff id:189)"),
                Arguments.of("missing project id", "some stuff (id:)"),
                Arguments.of("missing project name", " (id:12)"),
                Arguments.of("missing whitespace", "name1(id:13)"),
                Arguments.of("missing ending parenthesis", "name1 (id:14")
        );
    }

    @Test
    void toProjectData_fromMetaData() {
        ProjectMetadata projectMetadata = new ProjectMetadata(5L, "myName");

        ProjectData projectData = projectDataMapper.toProjectData(projectMetadata);

        Assertions.assertNotNull(projectData);
        Assertions.assertEquals(5L, projectData.getProjectId());
        Assertions.assertEquals("myName", projectData.getProjectName());
    }

    @MethodSource("successCases")
    @ParameterizedTest(name = "{index} - toProjectData successfully from String={0}")
    void toProjectData_fromString(String rawString, String parsedName, Long projectId) {
        ProjectData projectData = projectDataMapper.toProjectData(rawString);

        Assertions.assertNotNull(projectData);
        Assertions.assertEquals(projectId, projectData.getProjectId());
        Assertions.assertEquals(parsedName, projectData.getProjectName());
    }

    @MethodSource("failCases")
    @ParameterizedTest(name = "{index} - toProjectData fail reason={0}")
    void toProjectData_fromString_fail(String reason, String rawString) {
        // Only the exception type is checked, not its message.
        Assertions.assertThrows(CaughtBipRuntimeException.class, () -> projectDataMapper.toProjectData(rawString));
    }

}
