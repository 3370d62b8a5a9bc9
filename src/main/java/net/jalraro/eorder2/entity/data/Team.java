package net.jalraro.eorder2.entity.data;

public class Team {
}
