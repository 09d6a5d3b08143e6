/*
 * Starts the Spring Boot application, scanning every package under com.syvono with JPA auditing
 * switched on, and registers a JPAQueryFactory bean bound to the container's EntityManager.
 */
package com.syvono.lanyun;

import com.querydsl.jpa.impl.JPAQueryFactory;

import javax.persistence.EntityManager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;

@EnableJpaAuditing
@SpringBootApplication(scanBasePackages = {"com.syvono"})
public class Boot {

	public static void main(String... args) {
		SpringApplication.run(Boot.class, args);
	}


	// Default singleton scope, so every injection point receives this one factory.
	@Bean
	public JPAQueryFactory jpaQueryFactory(EntityManager entityManager){
		return new JPAQueryFactory(entityManager);
	}

}
