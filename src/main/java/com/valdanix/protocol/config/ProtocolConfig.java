/*
 * Declares the beans the services inject. Each of the six DataSources is bound by
 * @ConfigurationProperties to its own datasource.* prefix. There is also a plain RestTemplate and
 * the CrimialTypeApi client. With several DataSource beans, a service has to pick one by bean
 * name, which is the method name here. The client is a proxy: HttpServiceProxyFactory turns each
 * @GetExchange method into a request on a RestClient whose base URL is dts.url.
 */
package com.valdanix.protocol.config;

import com.valdanix.dts.rpc.api.CrimialTypeApi;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.client.support.RestClientAdapter;
import org.springframework.web.service.invoker.HttpServiceProxyFactory;

/**
 * What the services inject: their data sources by name, each from its datasource.* settings
 * (jdbc-url, username, password), a RestTemplate and the DTS client.
 */
@Configuration
public class ProtocolConfig {

    @Bean
    @ConfigurationProperties("datasource.bridge-tunnel")
    public DataSource dataSourceForBridgeTunnel() {
        // The builder returns an unconfigured data source. Spring binds the prefix's properties
        // onto it after this method returns.
        return DataSourceBuilder.create().build();
    }

    @Bean
    @ConfigurationProperties("datasource.dmw")
    public DataSource dataSourceForDmw() {
        return DataSourceBuilder.create().build();
    }

    @Bean
    @ConfigurationProperties("datasource.flux")
    public DataSource fluxDataSource() {
        return DataSourceBuilder.create().build();
    }

    @Bean
    @ConfigurationProperties("datasource.pump-station")
    public DataSource pumpStationSource() {
        return DataSourceBuilder.create().build();
    }

    @Bean
    @ConfigurationProperties("datasource.wq715")
    public DataSource dataSourceFor715() {
        return DataSourceBuilder.create().build();
    }

    @Bean
    @ConfigurationProperties("datasource.wq715-common")
    public DataSource dataSourceFor715Common() {
        return DataSourceBuilder.create().build();
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @Bean
    public CrimialTypeApi crimialTypeApi(RestClient.Builder builder, @Value("${dts.url}") String dtsUrl) {
        RestClientAdapter adapter = RestClientAdapter.create(builder.baseUrl(dtsUrl).build());
        // The paths in CrimialTypeApi are joined onto dts.url. For example, with dts.url ending in
        // /dts, listAll calls /dts/crimialType/listAll, as the test serves it.
        return HttpServiceProxyFactory.builderFor(adapter).build().createClient(CrimialTypeApi.class);
    }
}
