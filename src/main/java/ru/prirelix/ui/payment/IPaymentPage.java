/*
 * Callbacks that hand a chosen phone and a balance response to the payment screen.
 */
package ru.prirelix.ui.payment;

import ru.prirelix.api.domain.Phone;
import ru.prirelix.api.response.BalanceResponse;

public interface IPaymentPage {

    void onPhoneSet(Phone phone);

    void onPaymentResult(BalanceResponse balanceResponse);
}
