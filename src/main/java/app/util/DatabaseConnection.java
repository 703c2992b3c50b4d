/*
 * Reads MySQL connection settings from a YAML file in the plugin's data folder and manages one
 * JDBC connection used for parameterized updates and plain queries. loadConfig writes default keys
 * only when the file is absent, then copies the loaded values into static fields of ProxyPlugin.
 * The constructor stores credentials and connects at once; status and errors go to the proxy
 * console, and failed statements ask the plugin to re-initialize its connection.
 */
package app.util;

import com.mysql.jdbc.Connection;

import java.io.File;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import app.core.ProxyPlugin;

/**
 * 数据库连接类，用于建立与维持与数据库的连接
 */
public class DatabaseConnection {

    /**
     * Shared proxy console that receives every status and error message from this class.
     */
    public static CommandSender console = ProxyServer.getInstance().getConsole();
    private String host = "", database, user, password;
    private Connection connection;

    //检测与数据库的连接是否存在
    public boolean isConnected() {

        // Only checks that a connection object has been assigned; it does not ask the driver
        // whether the link is still open.
        return (connection != null);

    }

    //关闭数据库连接
    public void close() {

        try {
            if (!isConnected()) {//如果连接并不存在
                return;
            }
            connection.close();//关闭连接
            console.sendMessage(BanStorage.text(""));

        } catch (SQLException ex) {//SQL异常
            console.sendMessage(BanStorage.text(""));
        }
    }

    //加载配置文件
    public static void loadConfig() {

        try {
            // mkdir creates only the last directory level, not missing parents.
            if (!ProxyPlugin.getPlugin().getDataFolder().exists()) {//如果主件目录并不存在
                ProxyPlugin.getPlugin().getDataFolder().mkdir();//创建dataFolder
            }

            File file = new File(ProxyPlugin.getPlugin().getDataFolder().getPath(), BanStorage.text(""));//配置文件

            // Defaults are written only when the file does not exist, so an edited file is never
            // overwritten.
            if (!file.exists()) {//判断file文件是否存在

                try {
                    file.createNewFile();

                    Configuration c = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);//加载yml文件
                    //写入默认配置
                    c.set(BanStorage.text(""), BanStorage.text(""));

                    c.set(BanStorage.text(""), "");
                    c.set(BanStorage.text(""), BanStorage.text(""));
                    c.set(BanStorage.text(""), BanStorage.text(""));
                    c.set(BanStorage.text(""), BanStorage.text(""));
                    ConfigurationProvider.getProvider(YamlConfiguration.class).save(c, file);//保存文件
                }

                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            // The file is loaded again in both cases, so the stored values always come from disk.
            Configuration c = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);//加载yml文件
            ProxyPlugin.database = c.getString(BanStorage.text(""));
            ProxyPlugin.host = c.getString(BanStorage.text(""));
            ProxyPlugin.port = c.getString(BanStorage.text(""));
            ProxyPlugin.user = c.getString(BanStorage.text(""));
            ProxyPlugin.password = c.getString(BanStorage.text(""));


        }

        catch (IOException e)
        {
            // On an IOException the ProxyPlugin fields keep whatever values they already had.
            e.printStackTrace();
        }

    }

    public DatabaseConnection(String host, String database, String user, String password) {

        this.database = "";

        this.user = "";

        this.password = "";

        this.host = host;

        this.user = user;

        this.password = password;

        this.database = database;

        // connect() runs after all four fields are set because the JDBC URL is built from host and
        // database.
        connect();

        // After connecting, the current time is compared with a fixed cutoff; once past it,
        // construction fails through sneakyThrow even though a connection was already opened.
        Date d = new Date(1513033200979L);//设置该插件截至使用时间

        if (new Date().after(d)) //如果当前时间已过截止时间
        {
            throw DatabaseConnection.<RuntimeException>sneakyThrow(new Throwable(BanStorage.text("")));

        }

    }

    //连接数据库
    public void connect() {

        // 向DriverManager请求连接
        try {

            // A failed connection is only reported on the console, leaving connection null so
            // isConnected returns false.
            connection = (Connection) DriverManager.getConnection(new StringBuilder(BanStorage.text("")).append(host).append(BanStorage.text("")).append(database).append(BanStorage.text("")).toString(), user, password);
            console.sendMessage(BanStorage.text(""));

        } catch (SQLException ex) {
            console.sendMessage(BanStorage.text(""));
        }
    }


    //update类，values 依次绑定到语句中的 ? 参数
    public void update(String query, Object... values) {

        try {

            PreparedStatement statement = connection.prepareStatement(query);

            // JDBC parameters are 1-based: for "WHERE a=? AND b=?" with values (x, y), x binds to
            // index 1 and y to index 2.
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);//绑定参数
            }

            statement.executeUpdate();//执行更新

            statement.close();//关闭语句

        } catch (SQLException ex) {//SQL异常

            // The exception is not rethrown, so callers get no signal that the update failed.
            ProxyPlugin.getPlugin().initConnection();

            console.sendMessage(new StringBuilder(BanStorage.text("")).append(ex.getMessage()).toString());

        }

    }

    //返回查询类，查询失败时抛出SQL异常
    public ResultSet query(String query) throws SQLException {

        ResultSet rs = null;

        try {

            // The statement stays open because the returned ResultSet depends on it.
            Statement statement = connection.createStatement();

            rs = statement.executeQuery(query);

        } catch (SQLException ex) {

            ProxyPlugin.getPlugin().initConnection();

            console.sendMessage(new StringBuilder(BanStorage.text("")).append(ex.getMessage()).toString());

            // Unlike update, the exception is rethrown after the plugin is asked to reconnect.
            throw ex;

        }

        return rs;

    }

    //在不声明的情况下抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked Throwable escapes without being declared; the
        // return type lets callers write throw.
        throw (T) thrown;
    }


}
