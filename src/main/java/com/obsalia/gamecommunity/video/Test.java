package com.obsalia.gamecommunity.video;

public class  Test
{
}
