package com.mivorio.dev781143.app1017844;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void opens() {
        ActivityController<Audio577143> c = Robolectric.buildActivity(Audio577143.class).setup();
        Host.settle();
        RecyclerView r = c.get().findViewById(R.id.recycler);
        System.out.println("TITLE " + c.get().getSupportActionBar().getTitle() + " rows " + r.getAdapter());
        Host.waitFor("rows", () -> r.getChildCount() == 4, 5000);
        android.view.MenuItem item = Host.contextMenuItem(r.getChildAt(0), 6);
        System.out.println("ITEM " + item.getTitle());
    }
}
