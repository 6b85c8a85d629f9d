// Stand-in for androidx.appcompat.app.AppCompatActivity under its readable name: the same class as c_2.
package androidx.appcompat.app;

public class AppCompatActivity extends c_2 {
}
