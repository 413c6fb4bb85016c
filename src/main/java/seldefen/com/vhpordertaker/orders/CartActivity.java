package seldefen.com.vhpordertaker.orders;

import androidx.appcompat.app.AppCompatActivity;

public class CartActivity extends AppCompatActivity {
}
