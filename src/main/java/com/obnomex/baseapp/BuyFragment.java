/*
 * Builds a purchase screen for one catalog issue: onCreateView looks the issue up by the argPdfId
 * argument and adds one button per offered bundle to productList through addOffer. Each button
 * carries its bundle as its tag. getLabel picks the button text from the app's display strings by
 * bundle type. onClick reads the bundle back from the tag and hands it with the issue to
 * App.sendPurchase; the fragment itself reacts only when no order id comes back.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Issue;

import de.sz.obnomex.R;

import kiosk.core.billing.Product;

/**
 * Offers the products that give access to an issue (argPdfId): the issue on its own and the
 * subscriptions of its set; magazines (argMagazineMode) are sold on their own only. Buying goes
 * through the store; a purchase the store does not start is reported as not paid.
 */
public class BuyFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Looked up once in onCreateView and reused by onClick. When the catalog has no issue for the
	 * id it is null, so no offers are added and the title is cleared.
	 */
	Issue issue;
	LinearLayout productList;

	@Override
	public String getHeaderTitle() {
		return getString(R.string.headerBuy);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_buy, container, false);
		productList = v.findViewById(R.id.buyProductList);
		issue = App.getInstance().getState().getCatalog().getIssue(getArguments().getInt("argPdfId"));
		((TextView) v.findViewById(R.id.buyIssueTitle)).setText(issue != null ? issue.getTitle() : null);
		if (issue != null) {
			if (issue.getSingleBundle() != null)
				addOffer(inflater, issue.getSingleBundle());
			// The single bundle comes first. The set's other bundles follow only outside magazine
			// mode, and SINGLE_PURCHASE entries of the set are skipped so the single offer is not
			// listed twice.
			if (!getArguments().getBoolean("argMagazineMode") && issue.getIssueSet() != null) {
				for (com.obnomex.p4p.model.Bundle bundle : issue.getIssueSet().getBundles()) {
					if (bundle.getType() != com.obnomex.p4p.model.Bundle.Type.SINGLE_PURCHASE)
						addOffer(inflater, bundle);
				}
			}
		}
		return v;
	}

	private void addOffer(LayoutInflater inflater, com.obnomex.p4p.model.Bundle bundle) {
		Button button = new Button(inflater.getContext());
		button.setText(getLabel(bundle));
		// The tag is how onClick learns which bundle a button stands for, so one listener serves
		// every button.
		button.setTag(bundle);
		button.setOnClickListener(this);
		productList.addView(button);
	}

	private CharSequence getLabel(com.obnomex.p4p.model.Bundle bundle) {
		com.obnomex.p4p.model.Bundle.DisplayStrings ds = App.getInstance().buildDisplayStrings();
		switch (bundle.getType()) {
		case SINGLE_PURCHASE:
			return ds.single;
		case ABO_30:
			return ds.abo30;
		case ABO_60:
			return ds.abo60;
		case ABO_90:
			return ds.abo90;
		case ABO_180:
			return ds.abo180;
		case ABO_365:
			return ds.abo365;
		// Periods without a fixed label use the aboXDays text as a format pattern, with the period
		// type as its one argument.
		default:
			return String.format(ds.aboXDays.toString(), bundle.getPeriodType());
		}
	}

	@Override
	public void onClick(View v) {
		com.obnomex.p4p.model.Bundle bundle = (com.obnomex.p4p.model.Bundle) v.getTag();
		String orderId = App.getInstance().sendPurchase(getActivity(), null, bundle,
				new Product(bundle.getProductId()), issue);
		// A started purchase comes back through the store's listener; none started is unpaid.
		if (orderId == null)
			getMainActivity().showMessageDialog(0, R.string.buyNotPaid, R.string.OK, null);
	}
}
