package com.ixrerex.sportdv;

import static org.junit.Assert.assertEquals;

import com.ixrerex.sportdv.view.preview.PreviewActivity;

import org.junit.Test;

public class AppJobsTest extends AppTestBase {

    @Test
    public void connectOpensThePreviewWithTheCamerasModeAndResolution() {
        PreviewActivity preview = connect();
        assertEquals("Normal video", text(preview, R.id.tv_mode));
        assertEquals("1080P 30fps", text(preview, R.id.tv_resolution));
    }
}
