/*
 * Shows one document: a header with a back action, then a spinner, an error message or the
 * document's Markdown text, depending on the view model's state. The view model is built from the
 * app container's auth repository and is asked to load the document for documentKey. Its state
 * flow drives recomposition, so each new state picks the branch again. When the state's title is
 * blank, the header shows a fixed fallback label.
 */
package com.example.cashback.presentation.auth

import android.graphics.Color as AndroidColor
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavController
import com.example.cashback.di.LocalAppContainer
import com.example.cashback.presentation.auth.viewmodel.DocumentViewModel
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.TextHeaderWhite
import io.noties.markwon.Markwon

@Composable
fun DocumentScreen(
    navController: NavController,
    documentKey: String,
) {
    val container = LocalAppContainer.current
    // The factory only runs when no instance exists yet in the current ViewModelStoreOwner, so
    // recomposition reuses the same view model.
    val vm: DocumentViewModel = viewModel(
        factory = viewModelFactory { initializer { DocumentViewModel(container.authRepository) } },
    )
    val uiState by vm.uiState.collectAsState()

    // Keyed on documentKey, so loading runs on first composition and again only when the key
    // changes, not on every recomposition.
    LaunchedEffect(documentKey) {
        vm.load(documentKey)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackgroundDark)
            .statusBarsPadding()
            .padding(horizontal = 20.dp)
            .testTag("document_screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(15.dp))
        // navigateUp pops back to the previous destination instead of opening a new route.
        AuthHeader(
            title = uiState.title.ifBlank { "Документ" },
            onBack = { navController.navigateUp() },
        )
        Spacer(Modifier.height(16.dp))

        // Branch order matters: a state that is loading and also has an error shows the spinner,
        // and the error shows only once loading is false.
        when {
            uiState.isLoading -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = TextHeaderWhite)
                }
            }
            uiState.error != null -> {
                // The branch condition already ensured error is non-null; the !! is needed because
                // a delegated property cannot be smart cast.
                Text(
                    text = uiState.error!!,
                    color = Color.Red,
                    fontSize = 15.sp,
                    fontFamily = Montserrat,
                )
            }
            else -> {
                // factory builds the views once; update runs after creation and on recompositions,
                // so changed content is rendered again into the same TextView.
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { context ->
                        val textView = TextView(context).apply {
                            setTextColor(AndroidColor.WHITE)
                            // TextView's textSize setter takes sp, matching the 15.sp used for the
                            // error text.
                            textSize = 15f
                            // Adds 6 pixels of extra spacing per line with a multiplier of 1.
                            setLineSpacing(6f, 1f)
                            // Bottom padding of 40 pixels keeps the last line off the screen edge
                            // when fully scrolled.
                            setPadding(0, 0, 0, 40)
                        }
                        ScrollView(context).apply {
                            // Stretches the child to the viewport height when the text is shorter
                            // than the screen.
                            isFillViewport = true
                            addView(
                                textView,
                                ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                ),
                            )
                            // The inner TextView is kept in the tag so update can find it
                            tag = textView
                        }
                    },
                    update = { scrollView ->
                        val textView = scrollView.tag as? TextView ?: return@AndroidView
                        val markwon = Markwon.create(scrollView.context)
                        markwon.setMarkdown(textView, uiState.content)
                    },
                )
            }
        }
    }
}
