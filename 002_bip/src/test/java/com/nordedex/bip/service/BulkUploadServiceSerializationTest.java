/*
 * Checks that Jackson serializes a BulkUploadDto flat. Entries of its properties map appear as
 * top-level JSON fields beside uploadId, storeFile, originalFilename and subType.
 */
package com.nordedex.bip.service;

import com.nordedex.bip.dto.BulkUploadDto;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class BulkUploadServiceSerializationTest {
    @Test
    public void flatSerializationTest_withDateFormattingCheck() throws JsonProcessingException {
        BulkUploadDto bulkUploadDto = new BulkUploadDto();
        bulkUploadDto.setUploadId(1001L);

        Map<String, Object> additionalFields = new HashMap<>();
        additionalFields.put("er_1-2", 1002L);
        LocalDateTime ldt = LocalDateTime.of(2010, 2, 20, 14, 41);
        // The date is anchored to UTC so that the expected formatted text matches the wall-clock
        // time given here.
        Date out = Date.from(ldt.atZone(ZoneId.of("UTC")).toInstant());
        additionalFields.put("date", out);
        bulkUploadDto.setProperties(additionalFields);

        ObjectMapper mapper = new ObjectMapper();

        String result = mapper.writeValueAsString(bulkUploadDto);

        JsonNode actualJson = mapper.readTree(result);
        // The expected output formats the date as month.day.year hours:minutes, writes the long
        // property as a string and shows storeFile defaulting to true.
        JsonNode expectedJson = mapper.readTree("{\"uploadId\":1001,\"storeFile\":true,\"originalFilename\":null,\"subType\":null,\"date\":\"02.20.2010 14:41\",\"er_1-2\":\"1002\"}");

        // Comparing parsed trees rather than raw strings makes field order irrelevant.
        Assertions.assertEquals(expectedJson, actualJson);
    }
}
