-- ClickHouse schema the reports and impression jobs query (bin/hosts start loads it; statements end with ';').
-- statistic.DistributedSessions: one row per visitor session with its ad impressions and clicks.
CREATE DATABASE IF NOT EXISTS statistic;

CREATE TABLE IF NOT EXISTS statistic.DistributedSessions
(
    EventDate Date,
    Date DateTime,
    VisitorId String,
    AdvertiserId String,
    CampaignId String,
    ImpressionsCount UInt32,
    ClicksCount UInt32
) ENGINE = MergeTree() PARTITION BY toYYYYMM(EventDate) ORDER BY (EventDate, VisitorId);
