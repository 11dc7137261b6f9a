package com.brirora.mobile.activity;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.brirora.mobile.AppTestBase;
import com.brirora.mobile.R;
import com.brirora.mobile.fragments.GenresFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestBase {

    @Test
    public void signInFromTheLauncherLeadsToTheGenresList() throws Exception {
        MainActivity main = launchAndSignIn("anna-code");
        assertTrue(shownFragment(main) instanceof GenresFragment);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.genres_recyclerview);
        assertEquals(3, list.getAdapter().getItemCount());
        TextView first = (TextView) row(list, 0).findViewById(R.id.genres_adapter_item_name);
        assertEquals("Pop", first.getText().toString());
    }
}
