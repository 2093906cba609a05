/*
 * Pulls the account balance from the server and mirrors it locally: cost, debt, free time and
 * unpaid record count go to DB, and a debt status goes to Preferences. fetchBalance maps the
 * server's debtor state onto BillingDebtStatus. WAITING acts as a hold that only a no-debt answer
 * clears. When the debt amount or the status changed, it sends DEBT_STATUS_CHANGED as a local
 * broadcast. The getter and setter expose the same stored status.
 */
package ru.prirelix.srv;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Set;

import ru.prirelix.api.profile.BalanceCommand;
import ru.prirelix.api.response.BalanceResponse;
import ru.prirelix.enu.BillingDebtStatus;
import ru.prirelix.enu.BroadcastEvent;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.Preferences;
import ru.prirelix.utils.DB;

public class BillingService {
	
	private Context context;
	private DB db;
	private Preferences preferences;
	
	public BillingService(Context context) {
		this.context = context;
		preferences = new Preferences(context);
		db = new DB(context);
	}
	
	public Set<String> getModulesList() {
		return preferences.getModules();
	}
	
	/**
	 * A null or failed response stores nothing, sends no broadcast and is returned as is.
	 */
	public BalanceResponse fetchBalance() {
		LogUtils.d(BillingService.class.getName(), "fetchBalance");
		BalanceCommand bc = new BalanceCommand(context);		
		BalanceResponse resp = bc.getResponse();
		
		if (resp != null && resp.isSuccess()) {
			// Old debt and status are captured before any write so the comparison below can detect
			// a change.
			BillingDebtStatus oldBillingDebtStatus = preferences.getBillingDebtStatus();
			float oldDebt = db.GetPaymentDebt();
			
			db.SetPayment(resp.getCurrency_name(), (float) resp.getCost_per_min());
			db.SetDebt((float) resp.getOwes_money(), resp.getMinutes(), resp.getMinutesSelf());
			db.SetFreeDuration(resp.getFree_duration());
			db.setUnpaidRecordsNumber(resp.getUnpaidCallsNumber());
	
			String debtStatus = resp.getDebtor_state();
						
			// Read once, before the status is updated, so the WAITING hold is judged on the stored
			// value.
			boolean billingDebtStatusSavedBefore = getBillingDebtStatus() == BillingDebtStatus.WAITING;
			
			// while waiting for a payment to be confirmed, debt states keep the WAITING status
			if (debtStatus.contains("no")) {
				// A state containing "no" is tested first, so it wins over the others; for example
				// stored WAITING turns into PAID, and any other stored status into NO.
				if (preferences.getBillingDebtStatus() == BillingDebtStatus.WAITING) {
					preferences.setBillingDebtStatus(BillingDebtStatus.PAID);
				} else {
					preferences.setBillingDebtStatus(BillingDebtStatus.NO);
				}
			
			} else if (debtStatus.contains("tech")) {
				if (!billingDebtStatusSavedBefore) {
					preferences.setBillingDebtStatus(BillingDebtStatus.TECH);
				}
			
			} else if (debtStatus.contains("soft")) {
				if (!billingDebtStatusSavedBefore) {
					preferences.setBillingDebtStatus(BillingDebtStatus.SOFT);
				}
			
			} else if (debtStatus.contains("hard")) {
				if (!billingDebtStatusSavedBefore) {
					preferences.setBillingDebtStatus(BillingDebtStatus.HARD);
				}
			}
			
			// Example: unchanged debt, stored SOFT and a "hard" response give HARD, so a broadcast
			// is sent; stored WAITING with "hard" keeps WAITING and sends nothing unless the debt
			// moved.
			if (oldDebt != resp.getOwes_money() || oldBillingDebtStatus != preferences.getBillingDebtStatus()) {
				LogUtils.d(BillingService.class.getName(), "fetchBalance: old values [debt=" + oldDebt + ", debtStatus=" + oldBillingDebtStatus + "], "
						+ "new values [debt=" + resp.getOwes_money() + ", debtStatus=" + preferences.getBillingDebtStatus() + "]");
				
				notifyDebtStatusChanged();
			}
		}

		return resp;
	}
	
	private void notifyDebtStatusChanged() {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BroadcastEvent.DEBT_STATUS_CHANGED.getAction()));
	}
	
	public BillingDebtStatus getBillingDebtStatus() {
		return preferences.getBillingDebtStatus();
	}
	
	public void setBillingDebtStatus(BillingDebtStatus billingDebtStatus) {
		preferences.setBillingDebtStatus(billingDebtStatus);
	}

}
