// Stand-in for AppCenter's com.microsoft.appcenter.channel.Channel (minified l3.b): r = addListener,
// nested b_3 = Channel.Listener.
package l3;

public interface b_2 {

    void r(b_3 listener);

    interface b_3 {
        void d(t3.d_2 log, String groupName);
    }
}
