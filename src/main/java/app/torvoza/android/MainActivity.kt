package app.torvoza.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.torvoza.android.ui.screens.AltTextScreen
import app.torvoza.android.ui.screens.HistoryScreen
import app.torvoza.android.ui.screens.SettingsScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as AltTextApp
        setContent {
            MaterialTheme {
                var tab by rememberSaveable { mutableIntStateOf(0) }
                Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                        Text(
                            stringResource(R.string.app_name),
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Black,
                            modifier = Modifier.semantics { heading() },
                        )
                        Text(stringResource(R.string.tagline), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    val titles = listOf(R.string.tab_alt_text, R.string.tab_history, R.string.tab_settings)
                    PrimaryTabRow(selectedTabIndex = tab) {
                        titles.forEachIndexed { index, title ->
                            Tab(selected = tab == index, onClick = { tab = index }, text = { Text(stringResource(title)) })
                        }
                    }
                    when (tab) {
                        0 -> AltTextScreen(app)
                        1 -> HistoryScreen(app)
                        else -> SettingsScreen(app)
                    }
                }
            }
        }
    }

    // The activity's own visibility stands for the app's: Gemma's memory is released after two
    // minutes unseen.
    override fun onStart() {
        super.onStart()
        (application as AltTextApp).onAppVisible(true)
    }

    override fun onStop() {
        (application as AltTextApp).onAppVisible(false)
        super.onStop()
    }
}
