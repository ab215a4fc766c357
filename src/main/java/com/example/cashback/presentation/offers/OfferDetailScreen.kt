/*
 * Shows one cashback offer, found by id in the offers list held by OffersViewModel. The screen has
 * a header, a card with the name, description, two bonus blocks and a bank image, an order button,
 * and a conditions section. The view model is built from the app container's offers repository,
 * and its state drives every recomposition. Until an offer with the given id appears in that
 * state, a progress spinner takes the place of the content. Tapping the button passes the offer id
 * to orderOffer, the back arrow pops the navigation stack, and a bottom navigation bar is drawn
 * over the lower edge.
 */
package com.example.cashback.presentation.offers

import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.cashback.di.LocalAppContainer
import com.example.cashback.presentation.components.BottomNavigationBar
import com.example.cashback.presentation.shop.getBankLogoRes
import com.example.cashback.ui.BackendImage
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.PurpleSecondary
import com.example.cashback.ui.theme.TextHeaderWhite
import io.noties.markwon.Markwon

/**
 * The screen sends no request for offerId itself. It only searches the list that the view model
 * already holds in its state.
 */
@Composable
fun OfferDetailScreen(
    navController: NavController,
    offerId: Int,
) {
    // The container comes from a composition local and supplies the repository that the view model
    // is built with.
    val container = LocalAppContainer.current
    // The initializer lambda runs only when no OffersViewModel exists yet for the current
    // ViewModelStoreOwner. Later recompositions reuse that instance, so the repository is passed
    // in once.
    val viewModel: OffersViewModel = viewModel {
        OffersViewModel(container.offersRepository)
    }
    // collectAsState subscribes to the state flow. Each new state recomposes this screen and
    // re-runs the lookup below.
    val state by viewModel.state.collectAsState()
    // Yields null when the list is empty or no id matches. For example, offers with ids 3 and 7
    // and an offerId of 5 give null. With duplicate ids, the first one in list order wins.
    val offer = state.offers.firstOrNull { it.id == offerId }
    // Read here because composition locals can only be read in composable scope, not inside the
    // remember lambda that builds Markwon.
    val context = LocalContext.current

    // The Box stacks its children. The column fills the screen, and the bottom bar, declared after
    // it, is drawn on top of it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackgroundDark)
            .testTag("offers_detail_screen"),
    ) {
        // statusBarsPadding moves the whole column below the status bar so the header is not
        // covered.
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // Header: стрелка + заголовок
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(45.dp)
                    .padding(horizontal = 15.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(15.dp),
            ) {
                // clickable sits on the icon itself, so only the 24dp icon area reacts to taps.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Назад",
                    modifier = Modifier
                        .size(24.dp)
                        .clickable { navController.popBackStack() },
                    tint = TextHeaderWhite,
                )
                // With no offer yet, the header shows a generic title. Once the offer is found, it
                // shows the bank name with a prefix.
                Text(
                    text = offer?.let { "От ${it.bankName}" } ?: "Предложение",
                    color = TextHeaderWhite,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = CashbackTypography.titleMedium.copy(
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = Montserrat,
                    ),
                )
            }
            
            // Null covers both a list still loading and an id that is absent from the list. Both
            // cases show the spinner.
            if (offer == null) {
                // weight(1f) gives this box all the height left below the 45dp header, so the
                // spinner is centred in that area.
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    // The spinner uses the same orange as the app's primary accent.
                    CircularProgressIndicator(color = OrangePrimary)
                }
            } else {
                // weight(1f) bounds the column to the remaining height, which verticalScroll needs
                // to know how far it can scroll. The padding comes after the scroll modifier, so
                // it applies to the scrolled content.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 15.dp),
                ) {
                    // Карточка предложения: информация + бонусы (219dp) + логотип (104x85dp)
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 15.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The fixed 219dp width matches the bonus row inside it: 132 + 10 spacing
                        // + 77 = 219.
                        Column(
                            modifier = Modifier.width(219.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // A long product name is cut to two lines with an ellipsis.
                            Text(
                                text = offer.productName,
                                color = TextHeaderWhite,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                                style = CashbackTypography.titleMedium.copy(
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    fontFamily = Montserrat,
                                ),
                            )
                            // The card shows at most three lines of the description. The full text
                            // appears again under the conditions heading when conditions are
                            // blank.
                            Text(
                                text = offer.description,
                                color = Color(0xFFC3C2C2),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 3,
                                style = CashbackTypography.bodyMedium.copy(
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Normal,
                                    fontFamily = Montserrat,
                                ),
                            )
                            // Top alignment keeps both labels level when one block grows taller
                            // than the other.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The bank bonus gets the wider 132dp slot and the service bonus
                                // gets 77dp. Each block takes its label and value straight from
                                // the offer.
                                OfferBonusBlock(
                                    label = offer.bankBonusLabel,
                                    value = offer.bankBonusValue,
                                    modifier = Modifier.width(132.dp),
                                )
                                OfferBonusBlock(
                                    label = offer.serviceBonusLabel,
                                    value = offer.serviceBonusValue,
                                    modifier = Modifier.width(77.dp),
                                )
                            }
                        }
                        // Card width: 219 + 10 + 104 = 333dp of content, plus 15dp side padding on
                        // each side, for 363dp in total.
                        Spacer(modifier = Modifier.width(10.dp))
                        // Контейнер логотипа: width=104dp, height=85dp, центрирование
                        Box(
                            modifier = Modifier
                                .width(104.dp)
                                .height(85.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The fallback painter is chosen from the bank name through
                            // getBankLogoRes and passed next to the image URL. The image fills the
                            // whole 104x85 box.
                            BackendImage(
                                imageUrl = offer.imageUrl,
                                contentDescription = "Карта банка",
                                fallback = painterResource(getBankLogoRes(offer.bankName)),
                                modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                            )
                        }
                    }
                    
                    // A 30dp gap separates the card from the order button.
                    Spacer(modifier = Modifier.height(30.dp))
                    // Кнопка заказа: height=60dp, cornerRadius=100dp
                    Surface(
                        onClick = { viewModel.orderOffer(offer.id) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                            .testTag("offers_order_button"),
                        shape = RoundedCornerShape(100.dp),
                        color = PurpleSecondary,
                    ) {
                        // The Box fills the 60dp surface so the label sits in its centre.
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The label carries no handler of its own. The tap is handled by the
                            // Surface's onClick, which sends offer.id to orderOffer, and the
                            // screen does not navigate afterwards.
                            Text(
                                text = "Оформить",
                                color = Color.White,
                                style = CashbackTypography.bodyMedium.copy(
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Normal,
                                    fontFamily = Montserrat,
                                ),
                            )
                        }
                    }
                    
                    // A 30dp gap separates the button from the conditions heading.
                    Spacer(modifier = Modifier.height(30.dp))
                    // This heading uses the same size, weight and font as the header title and
                    // product name.
                    Text(
                        text = "Условия",
                        color = TextHeaderWhite,
                        style = CashbackTypography.titleMedium.copy(
                            fontSize = 20.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = Montserrat,
                        ),
                    )
                    
                    // A 10dp gap separates the heading from the conditions body.
                    Spacer(modifier = Modifier.height(10.dp))
                    // Условия предложения (Markdown) — показываем только если conditions не пустой
                    if (offer.conditions.isNotBlank()) {
                        // remember keeps one Markwon instance across recompositions instead of
                        // building a new one for each state change.
                        val markwon = remember { Markwon.builder(context).build() }
                        // The platform TextView is hosted here because Markwon renders into a
                        // TextView. The factory creates it once. The update lambda runs after the
                        // factory and again on later recompositions, so it always shows the
                        // current conditions text.
                        AndroidView(
                            factory = { ctx ->
                                TextView(ctx).apply {
                                    // Uses the same grey as the Compose description text, so both
                                    // branches look alike.
                                    setTextColor(android.graphics.Color.parseColor("#C3C2C2"))
                                    // The single-argument setTextSize is in sp, which matches the
                                    // 14.sp used in the fallback branch.
                                    setTextSize(14f)
                                    // Adds no extra spacing and multiplies the line height by 1.1.
                                    setLineSpacing(0f, 1.1f)
                                }
                            },
                            update = { tv -> markwon.setMarkdown(tv, offer.conditions) },
                        )
                    } else {
                        // Fallback: показываем description если conditions пустой
                        Text(
                            text = offer.description,
                            color = Color(0xFFC3C2C2),
                            style = CashbackTypography.bodyMedium.copy(
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal,
                                fontFamily = Montserrat,
                            ),
                        )
                    }
                    // The 80dp bottom spacer lets the end of the conditions scroll clear of the
                    // bottom bar, which overlays this column.
                    Spacer(modifier = Modifier.height(80.dp))
                }
            }
        }

        // Aligned to the bottom centre of the outer Box, so it sits over the scrolling column
        // rather than taking space in it.
        BottomNavigationBar(
            navController = navController,
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
        )
    }
}
