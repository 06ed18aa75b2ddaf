package com.soldavan.playerapi.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldavan.adhawk.TestEnv;
import com.soldavan.playerapi.PlayerApiClient;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import java.io.FileReader;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    @Rule public final TestEnv env = new TestEnv();
    @Rule public final MockWebServer web = new MockWebServer();

    private static Date local(int year, int month, int day, int hour, int minute, int second) {
        return new GregorianCalendar(year, month - 1, day, hour, minute, second).getTime();
    }

    @Test
    public void anUnwrappedScheduleParsesItsDatesTimesAndDays() throws Exception {
        // The server answers wrapped in {"soldavan": ...}; here the same schedule comes bare.
        JsonObject bare = JsonParser.parseReader(new FileReader("stubs/data/sample.json")).getAsJsonObject()
                .getAsJsonObject("schedules").getAsJsonObject("RK-102");
        bare.getAsJsonArray("schedule").get(0).getAsJsonObject().addProperty("days", 65);
        web.enqueue(new MockResponse().setBody(bare.toString()));

        SoldaVan device = new PlayerApiClient.Builder().setAuthKey("k").setEndpoint(web.url("").toString())
                .build().getDeviceSchedule("RK-102");

        assertEquals("/v2/device/schedule/get/RK-102?format=json", web.takeRequest().getPath());
        assertEquals(-5.0, device.getUtcOffset(), 0);
        Schedule park = device.getSchedules().get(0);
        assertEquals(local(2016, 1, 1, 0, 0, 0), park.getStartDate());
        assertEquals(local(2099, 12, 31, 0, 0, 0), park.getEndDate());
        assertEquals(local(1970, 1, 1, 0, 0, 0), park.getStartTime());
        assertEquals(local(1970, 1, 1, 23, 59, 0), park.getEndTime());
        assertEquals(EnumSet.of(DayOfWeekType.SUNDAY, DayOfWeekType.SATURDAY), park.getDays());
        assertNull(park.getConditions());
        assertEquals(local(2015, 12, 31, 0, 0, 0), device.getSchedules().get(1).getEndDate());
    }

    @Test
    public void aWrappedScheduleParsesConditionsModulesTemplateAndFiles() {
        PlayerApiClient api = new PlayerApiClient.Builder().setAuthKey("k").build();

        List<Condition> conditions = api.getDeviceSchedule("RK-103").getSchedules().get(0).getConditions();
        Condition days = conditions.get(0);
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(days.getSequence(),
                conditions.get(1).getSequence(), conditions.get(2).getSequence()));
        assertEquals("DaysOfWeek", days.getType());
        assertEquals(127, days.getIntValue1());
        assertEquals(0, days.getDoubleValue2(), 0); // no value2
        assertEquals(local(2000, 1, 1, 23, 59, 59), conditions.get(1).getDateValue2());
        assertEquals(local(2016, 1, 1, 0, 0, 0), conditions.get(2).getDateValue1());

        SoldaVan device = api.getDeviceSchedule("RK-101");
        assertEquals("03:00", device.getDeviceConfig().getRebootTime());
        Schedule coffee = device.getSchedules().get(0);
        assertEquals(EnumSet.allOf(DayOfWeekType.class), coffee.getDays());
        assertNull(coffee.getStartDate());
        Template template = coffee.getTemplate();
        assertEquals(OrientationType.PORTRAIT, OrientationType.fromInteger(template.getOrientation()));
        assertEquals("#000000", template.getBackColor());
        Module main = template.getModules().get(0);
        assertEquals(ModuleType.IMAGE, main.getType());
        assertEquals(ModuleType.WEB, template.getModules().get(1).getType());
        assertEquals(9001, main.getPlaylist().getSources().get(0).getFileId());

        List<Source> sources = coffee.getPlaylist().getSources();
        File file = sources.get(0).getFile();
        assertEquals(9001, file.getId());
        assertEquals("coffee-deal.jpg", file.getFileName());
        assertEquals("image/jpeg", file.getMimeType());
        assertEquals(120400, file.getFileSize());
        assertEquals(local(2099, 12, 31, 0, 0, 0), file.getEndDate());
        assertEquals(10, sources.get(0).getInterval());
        assertEquals(local(2015, 1, 1, 0, 0, 0), sources.get(5).getStartDate());
        assertNull(sources.get(4).getFile());
    }
}
