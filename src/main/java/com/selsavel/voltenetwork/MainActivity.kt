/*
 * Hosts the whole UI in one activity under a dark Material theme and switches between the home
 * screen and the OEM guide screen on a single saved Boolean. HomeScreen sets the flag through its
 * onOpenGuides callback. The on-screen back button and the system back gesture both clear it.
 */
package com.selsavel.voltenetwork

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.selsavel.voltenetwork.ui.screens.HomeScreen
import com.selsavel.voltenetwork.ui.screens.OemGuidesScreen
import com.selsavel.voltenetwork.ui.theme.indigoBackground
import com.selsavel.voltenetwork.ui.theme.tealPrimary
import com.selsavel.voltenetwork.ui.theme.textPrimary

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = tealPrimary, background = indigoBackground)) {
                // rememberSaveable keeps this choice across rotation and activity recreation, so a
                // rotated device stays on the guides screen.
                var showGuides by rememberSaveable { mutableStateOf(false) }
                if (showGuides) {
                    // The handler is registered only while the guides are shown. On the home
                    // screen, back falls through to the default behaviour, which finishes the
                    // activity.
                    BackHandler { showGuides = false }
                    Column(modifier = Modifier.background(indigoBackground)) {
                        TextButton(onClick = { showGuides = false }) { Text("← Quay lại", color = textPrimary) }
                        OemGuidesScreen()
                    }
                } else {
                    HomeScreen(onOpenGuides = { showGuides = true })
                }
            }
        }
    }
}
