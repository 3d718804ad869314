package samsung;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModelSeriesTest {
    @Test
    public void yearLetterOrQledSuffixPicksTheProtocol() {
        assertEquals(ModelSeries.LEGACY_SERIES, ModelSeries.fromModelName("UE40C6000"));
        assertEquals(ModelSeries.NEW_APP_ID_SERIES, ModelSeries.fromModelName("UE55CU7100"));
        assertEquals(ModelSeries.LEGACY_SERIES, ModelSeries.fromModelName("UE32ES5500"));
        assertEquals(ModelSeries.J_SERIES, ModelSeries.fromModelName("ue48ju6400"));
        assertEquals(ModelSeries.WEB_API_SERIES, ModelSeries.fromModelName("QE55Q7FAM"));
        assertEquals(ModelSeries.NEW_APP_ID_SERIES, ModelSeries.fromModelName("QE65QN90A"));
        assertEquals(ModelSeries.UNKNOWN, ModelSeries.fromModelName("LS03"));
        assertEquals(ModelSeries.UNKNOWN, ModelSeries.fromModelName(null));
    }
}
