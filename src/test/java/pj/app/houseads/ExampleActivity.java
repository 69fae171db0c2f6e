package pj.app.houseads;

import android.app.Activity;
import android.os.Bundle;

/** The example: an app's Activity that checks for a house ad on every start and shows it. */
public class ExampleActivity extends Activity implements HouseAds.HouseAdsListener {
    /**
     * The tests read ad and noAds to tell which callback came.
     */
    HouseAd ad;
    boolean noAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This comes before the check so that results are reported as "pj.app.example".
        HouseAds.initialize("pj.app.example");
        HouseAds.checkHouseAds(this, this, 1);
    }

    public void houseAdsNoAds() {
        noAds = true;
    }

    public void houseAdsWithAd(HouseAd ad) {
        this.ad = ad;
        HouseAds.showAd(this, ad);
    }
}
